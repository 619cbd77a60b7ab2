/*
 * Appends a run's history to one JSONL file and reads the whole file back. Each ecrire method
 * builds a LigneDeroulementJson, with ligne for the timed event lines, and ajouter encodes it with
 * the shared formatJson and appends it as a single line. On loading, charger finds the header
 * line, checks its version, rebuilds the plats from it and then converts every decoded line
 * against those plats. creer names a new file after the local time, to the second.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Dépôt du déroulement, au format JSONL : un objet JSON par ligne.
 */
class DepotDeroulement(val chemin: Path) {

    /**
     * The header carries the format version, the application name, the writing time, the system
     * zone id and the full plats, which is all charger needs to rebuild the plats. Unlike event
     * lines, it sets no a field.
     */
    fun ecrireEntete(
        application: String,
        plats: List<Plat>,
        parametres: Parametres,
        maintenant: Instant,
    ) {
        ajouter(
            LigneDeroulementJson(
                version = VERSION_FORMAT,
                type = "entete",
                application = application,
                le = maintenant.toString(),
                zone = ZoneId.systemDefault().id,
                parametres = parametres.versParametresJson(),
                plats = plats.map { it.versJson() },
            )
        )
    }

    fun ecrireOuverture(menu: Menu, a: Instant) {
        ajouter(ligne("ouverture", a) { it.copy(menu = menu.versJson()) })
    }

    fun ecrireAvisMenu(menu: Menu, a: Instant) {
        ajouter(ligne("avis", a) { it.copy(menu = menu.versJson()) })
    }

    fun ecrireAvisPlat(plat: Plat, a: Instant) {
        // plat_id repeats plat.id next to the full plat.
        ajouter(ligne("avis", a) { it.copy(plat = plat.versJson(), plat_id = plat.id) })
    }

    fun ecrireReleve(releve: Releve) {
        // Instants and the service value are stored as their toString text. repereDebut and
        // repereFin go through ?. so a missing mark stays JSON null instead of becoming the text
        // "null".
        ajouter(
            ligne("releve", releve.a) {
                it.copy(
                    en_marche = releve.enMarche,
                    service = releve.service.toString(),
                    t_fin_estimee = releve.tFinEstimee.toString(),
                    axe_debut = releve.axe.debut.toString(),
                    axe_fin = releve.axe.fin.toString(),
                    largeur = releve.largeur,
                    etapes = releve.etapes.map { e ->
                        ReleveEtapeJson(
                            plat = e.platId,
                            etape = e.etapeId,
                            debut_prevu = e.debutPrevu.toString(),
                            fin_prevue = e.finPrevue.toString(),
                            repere_debut = e.repereDebut?.toString(),
                            repere_fin = e.repereFin?.toString(),
                            etat = e.etat,
                            fin_effective = e.finEffective.toString(),
                            tache = e.tache,
                        )
                    },
                )
            }
        )
    }

    /**
     * Recharge tout le fichier.
     *
     * Une ligne illisible fait échouer si elle se trouve n'importe où sauf
     * en dernière position (voir [Deroulement.tronque]).
     */
    fun charger(): Deroulement {
        // The whole file is read into memory, and blank lines are dropped before indexing, so
        // lastIndex means the last non-blank line. For example, "a\nb\n".lines() gives ["a", "b",
        // ""] and the filter keeps only "a" and "b".
        val lignes = try {
            Files.readString(chemin)
        } catch (e: IOException) {
            throw ErreurPersistance("lecture impossible de $chemin", e)
        }.lines().filter(String::isNotBlank)

        // On parcourt avec la position pour savoir si une ligne illisible
        // est la dernière, seul cas toléré.
        var finaleTronquee = false
        // With three lines, a decode failure on the second throws, while a failure on the third
        // yields two entries and sets tronque. Exceptions other than SerializationException are
        // not caught here.
        val donnees = lignes.mapIndexedNotNull { index, brut ->
            try {
                formatJson.decodeFromString(LigneDeroulementJson.serializer(), brut)
            } catch (e: SerializationException) {
                // Only the last non-blank line may fail to decode. It is skipped and reported
                // through tronque, while any earlier failure aborts the load.
                if (index != lignes.lastIndex) {
                    throw FormatFichierInvalideException(
                        "$chemin : ligne $index illisible (${e.message})", e
                    )
                }
                finaleTronquee = true
                null
            }
        }

        // The header is found by type, not by position: the first entete line anywhere in the file
        // is used. The version must match exactly, so both older and newer files are refused.
        val entete = donnees.firstOrNull { it.type == "entete" }
            ?: throw FormatFichierInvalideException("$chemin : entete absente")
        if (entete.version != VERSION_FORMAT) {
            throw FormatFichierInvalideException(
                "$chemin : version ${entete.version} inconnue (format courant : $VERSION_FORMAT)"
            )
        }

        // Les plats d'abord : les lignes s'y rattachent.
        val plats = entete.plats.orEmpty().map { it.versDomaine() }

        // Missing header fields fall back to an empty name, Instant.EPOCH, the system zone and
        // default Parametres. Lines for which versLigne returns null are dropped.
        return Deroulement(
            application = entete.application.orEmpty(),
            le = entete.le?.let { instant(it, chemin.toString()) } ?: Instant.EPOCH,
            zone = entete.zone?.let(ZoneId::of) ?: ZoneId.systemDefault(),
            parametres = entete.parametres?.versParametres() ?: Parametres(),
            plats = plats,
            lignes = donnees.mapNotNull { it.versLigne(plats, chemin.toString()) },
            tronque = finaleTronquee,
        )
    }

    /**
     * Every event line starts with the version, its type and the timestamp, and garnir adds the
     * type-specific fields through copy.
     */
    private fun ligne(
        type: String,
        a: Instant,
        garnir: (LigneDeroulementJson) -> LigneDeroulementJson,
    ): LigneDeroulementJson =
        garnir(LigneDeroulementJson(version = VERSION_FORMAT, type = type, a = a.toString()))

    /**
     * Encoding runs before any file access, so a serialization error writes nothing. CREATE with
     * APPEND creates a missing file and never truncates an existing one. A path without a parent
     * skips directory creation. The trailing newline keeps one object per line for charger.
     */
    private fun ajouter(json: LigneDeroulementJson) {
        val brut = formatJson.encodeToString(LigneDeroulementJson.serializer(), json)
        try {
            chemin.parent?.let { Files.createDirectories(it) }
            Files.writeString(chemin, brut + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } catch (e: IOException) {
            throw ErreurPersistance("ecriture impossible de $chemin", e)
        }
    }

    companion object {
        /**
         * Written into every line, but charger compares it only on the header.
         */
        const val VERSION_FORMAT = 1

        private val formatJson = Json {
            // Les champs inconnus sont ignorés.
            ignoreUnknownKeys = true
        }

        // Horodatage des noms de fichiers de déroulement.
        private val HORODATAGE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /**
         * The timestamp is formatted in the system default zone with the pattern yyyyMMdd-HHmmss,
         * so two calls within the same second resolve to the same path.
         */
        fun creer(dossier: Path, maintenant: Instant): DepotDeroulement =
            DepotDeroulement(
                dossier.resolve(
                    "deroulement-${HORODATAGE.format(maintenant.atZone(ZoneId.systemDefault()))}.jsonl"
                )
            )
    }
}
