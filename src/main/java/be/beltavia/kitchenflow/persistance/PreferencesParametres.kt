package be.beltavia.kitchenflow.persistance

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// Les clés font partie du format enregistré, pas des noms libres.
internal val CLE_VERSION = intPreferencesKey("version")
/**
 * Stored as a long number of seconds. The key names and types are read back as they are, so
 * renaming one orphans existing values.
 */
internal val CLE_TOLERANCE = longPreferencesKey("tolerance_retard_defaut_secondes")
internal val CLE_TERMINE_AMONT = booleanPreferencesKey("terminer_les_etapes_amont")
internal val CLE_MODE_DEBUG = booleanPreferencesKey("mode_debug")

/**
 * Projette le contenu du store en [Parametres]. Une clé absente retombe sur le défaut
 * correspondant ; une version inconnue ou une tolérance négative est refusée comme
 * format invalide.
 */
internal fun Preferences.versParametres(): Parametres {
    // A missing version is read as 1, so an empty store loads as defaults.
    val version = get(CLE_VERSION) ?: 1
    if (version != 1) {
        throw FormatFichierInvalideException(
            "parametres : version $version inconnue (format courant : 1)"
        )
    }
    val tolerance = get(CLE_TOLERANCE)
    // Zero is accepted; only strictly negative values are refused.
    tolerance?.let { if (it < 0) {
        throw FormatFichierInvalideException(
            "parametres : tolerance_retard_defaut_secondes negative ($it)"
        )
    }}
    return Parametres(
        toleranceRetardDefaut = tolerance?.let { Duration.ofSeconds(it) } ?: Parametres.TOLERANCE_RETARD_DEFAUT,
        terminerLesEtapesAmont = get(CLE_TERMINE_AMONT) ?: Parametres.TERMINER_LES_ETAPES_AMONT_DEFAUT,
        modeDebug = get(CLE_MODE_DEBUG) ?: Parametres.MODE_DEBUG_DEFAUT
    )
}

/** Garde une copie horodatée du fichier corrompu à côté de lui ; un échec de copie est ignoré. */
internal fun mettreDeCote(fichier: File) {
    // The stamp has one-second resolution, so two corruptions in the same second overwrite the
    // same copy.
    val horodatage = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    // A failed copy is swallowed, so the handler still resets the store.
    runCatching { fichier.copyTo(File("$fichier.$horodatage.corrompu"), overwrite = true) }
}
