/*
 * Maps the settings to and from their serialized form. Reading checks the format version and the
 * range of the tolerance, and gives absent fields their defaults. Writing keeps Duration.seconds,
 * so a tolerance of 1.5 s is written as 1.
 */
package be.beltavia.kitchenflow.persistance

import java.time.Duration

/** Convertit des paramètres en leur représentation sérialisée. */
internal fun Parametres.versJson(version: Int): ParametresJson = ParametresJson(
    version = version,
    toleranceRetardDefautSecondes = toleranceRetardDefaut.seconds,
    terminerLesEtapesAmont = terminerLesEtapesAmont,
    modeDebug = modeDebug,
)

/** Désérialise une représentation des paramètres. Un champ absent prend sa valeur par défaut. */
fun ParametresJson.versParametres(): Parametres {
    // Only format 1 is accepted. Any other version throws IllegalArgumentException before any
    // field is read.
    if (version != DepotParametres.VERSION_FORMAT) invalide("version $version inconnue (format courant : ${DepotParametres.VERSION_FORMAT})")
    // Zero is allowed and only negative values are rejected. Null skips the check and later falls
    // back to 20 seconds.
    toleranceRetardDefautSecondes?.let {
        // Example: -5 throws, 0 yields a zero tolerance.
        if (it < 0) invalide("tolerance_retard_defaut_secondes negative ($it)")
    }
    // Each absent field takes its own default, independently of the others.
    return Parametres(
        toleranceRetardDefaut = toleranceRetardDefautSecondes?.let { Duration.ofSeconds(it) }
            ?: Parametres.TOLERANCE_RETARD_DEFAUT,
        terminerLesEtapesAmont = terminerLesEtapesAmont ?: Parametres.TERMINER_LES_ETAPES_AMONT_DEFAUT,
        // mode_debug absent : désactivé.
        modeDebug = modeDebug ?: Parametres.MODE_DEBUG_DEFAUT,
    )
}

/**
 * Returning Nothing lets the checks above stop control flow without an else branch.
 */
private fun invalide(message: String): Nothing = throw IllegalArgumentException(message)
