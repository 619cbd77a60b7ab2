package be.beltavia.kitchenflow.persistance

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Persistance des préférences globales (Parametres) dans un fichier JSON dédié.
 *
 * Écriture temporaire + fsync + renommage atomique.
 *
 * Fichier absent : [charger] renvoie les préférences par défaut sans rien écrire.
 */
class DepotParametres(val chemin: Path) {

    /**
     * The temporary file sits in the same directory as the target, so the final move is a rename,
     * e.g. "parametres.json" becomes "parametres.json.tmp".
     */
    private val temporaire: Path = chemin.resolveSibling("${chemin.fileName}.tmp")

    /**
     * Charge les préférences. Fichier absent → préférences par défaut (aucun écrit).
     * Fichier illisible → [ErreurPersistance] ; JSON invalide ou données incohérentes →
     * [FormatFichierInvalideException].
     */
    fun charger(): Parametres {
        if (!Files.exists(chemin)) return Parametres()

        val texte = try {
            Files.readString(chemin)
        } catch (e: IOException) {
            throw ErreurPersistance("lecture impossible de $chemin", e)
        }

        // Bad JSON and valid JSON with inconsistent values fail separately, each as
        // FormatFichierInvalideException with its own message.
        val json = try {
            FORMAT.decodeFromString(ParametresJson.serializer(), texte)
        } catch (e: SerializationException) {
            throw FormatFichierInvalideException("$chemin : JSON invalide (${e.message})", e)
        }

        return try {
            json.versParametres()
        } catch (e: IllegalArgumentException) {
            throw FormatFichierInvalideException("$chemin : donnees incoherentes (${e.message})", e)
        }
    }

    /**
     * Enregistre les préférences de façon durable (temp + fsync + replace atomique),
     * en créant le dossier si besoin.
     */
    fun enregistrer(parametres: Parametres) {
        // Encoding happens before any I/O. A serialization failure is not wrapped as
        // ErreurPersistance and leaves the disk untouched.
        val texte = FORMAT.encodeToString(ParametresJson.serializer(), parametres.versJson(VERSION_FORMAT))
        try {
            // parent is null for a bare file name, so no directory is created.
            chemin.parent?.let(Files::createDirectories)
            ecritureAtomique(texte)
        } catch (e: IOException) {
            throw ErreurPersistance("ecriture impossible de $chemin", e)
        }
    }

    /** Garantit la présence du fichier : l'écrit avec les défauts s'il n'existe pas, puis le charge. */
    fun assurerLeFichier(): Parametres {
        // An existing file is never overwritten. It is still read and validated by charger().
        if (!Files.exists(chemin)) enregistrer(Parametres())
        return charger()
    }

    /**
     * Écriture durable et atomique : contenu complet dans un fichier temporaire, fsync, puis
     * renommage atomique (ou simple remplacement si le renommage atomique n'est pas supporté).
     */
    private fun ecritureAtomique(texte: String) {
        Files.writeString(temporaire, texte)
        // The contents are flushed to disk before the rename. After a crash, the target holds
        // either the old file or the complete new one.
        RandomAccessFile(temporaire.toFile(), "rw").use { it.fd.sync() }
        try {
            Files.move(
                temporaire,
                chemin,
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        } catch (ignore: AtomicMoveNotSupportedException) {
            // This fallback replaces the file but is not guaranteed atomic.
            Files.move(temporaire, chemin, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        /** Version du format écrite dans le fichier. */
        const val VERSION_FORMAT = 1

        /**
         * Format de sauvegarde : pretty-print et valeurs par défaut toujours écrites.
         * Les clés inconnues sont ignorées.
         */
        private val FORMAT = Json {
            prettyPrint = true
            // Fields equal to their defaults are still written, so the file always lists every
            // setting.
            encodeDefaults = true
            // Files with extra fields still load.
            ignoreUnknownKeys = true
        }

        /** Emplacement de production, résolu par [EmplacementDonnees]. */
        fun parDefaut() = DepotParametres(EmplacementDonnees.fichierParametres())
    }
}
