/*
 * Stores dishes and menus in one versioned JSON file on disk. Each read parses the whole file,
 * migrates it to the current format version and converts it to content; a missing file reads as
 * empty content. Each change goes through modifier, which reads, applies a transformation, rejects
 * menus pointing at dishes missing from the catalogue, then rewrites the whole file through a
 * temporary file, fsync, a .bak copy and a rename. Nothing is cached between calls, so every
 * operation works on the file as it is on disk.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Dépôt [DepotKitchenFlow] stocké dans un seul document JSON versionné.
 *
 * Écriture atomique : `chemin.tmp` → fsync → copie `.bak` de l'ancien fichier → move atomique.
 */
class DepotFichierJson(val chemin: Path) : DepotKitchenFlow {

    override fun plats(): List<Plat> = lire().plats

    override fun menus(): List<Menu> = lire().menus

    override fun enregistrerPlat(plat: Plat) = modifier { it.copy(plats = it.plats.avec(plat) { p -> p.id }) }

    override fun supprimerPlat(id: String) = modifier { contenu ->
        val utilisations = contenu.menus.filter { menu -> menu.plats.any { it.id == id } }.map { it.nom }
        // Deletion is refused while any menu still lists the dish; the exception carries those
        // menu names and nothing is written.
        if (utilisations.isNotEmpty()) throw PlatUtiliseException(id, utilisations)
        contenu.copy(plats = contenu.plats.filterNot { it.id == id })
    }

    override fun enregistrerMenu(menu: Menu) = modifier { it.copy(menus = it.menus.avec(menu) { m -> m.id }) }

    override fun supprimerMenu(id: String) = modifier { contenu -> contenu.copy(menus = contenu.menus.filterNot { it.id == id }) }

    /** Applique une transformation du contenu, refuse un état incohérent puis réécrit le fichier. */
    private fun modifier(transformation: (ContenuKitchenFlow) -> ContenuKitchenFlow) {
        // Starts from a fresh read, so the transformation always applies to the current disk
        // content.
        val apres = transformation(lire())
        val idsPlats = apres.plats.mapTo(mutableSetOf()) { it.id }
        // Collects each menu entry whose dish id is not in the resulting catalogue; a menu
        // "Dimanche" listing plat "x" with no such plat gives "menu 'Dimanche' -> plat 'x'".
        val ref = apres.menus.flatMap { menu -> menu.plats.filterNot { it.id in idsPlats }.map { "menu '${menu.nom}' -> plat '${it.id}'" } }
        // Throwing here happens before ecrire, so the file keeps its previous content.
        require(ref.isEmpty()) { "menu referencant un plat hors catalogue : $ref" }
        ecrire(apres)
    }

    /** Écarte un fichier illisible (renommage horodaté) ; renvoie son nouveau chemin, ou null s'il n'existe pas. */
    fun ecarterFichierIllisible(): Path? {
        if (!Files.exists(chemin)) return null
        // The name is suffixed with a system-time-zone timestamp to the second, so two moves
        // within the same second replace the earlier set-aside file.
        val cible = chemin.resolveSibling("${chemin.fileName}.${HORODATAGE.format(Instant.now())}.corrompu")
        return Files.move(chemin, cible, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun lire(): ContenuKitchenFlow {
        // A missing file is not an error; it yields default content.
        if (!Files.exists(chemin)) return ContenuKitchenFlow()
        val texte = try {
            Files.readString(chemin)
        } catch (e: IOException) {
            throw ErreurPersistance("lecture impossible de $chemin", e)
        }
        val fichier = try {
            FORMAT.decodeFromString(FichierJson.serializer(), texte)
        } catch (e: SerializationException) {
            throw FormatFichierInvalideException("$chemin : JSON invalide (${e.message})", e)
        }
        // An IllegalArgumentException from migration or conversion is reported as a format error,
        // like invalid JSON, and not as an I/O failure.
        return try {
            migrer(fichier).versContenu()
        } catch (e: IllegalArgumentException) {
            throw FormatFichierInvalideException("$chemin : donnees incoherentes (${e.message})", e)
        }
    }

    /** Écriture atomique : fichier temporaire, fsync, sauvegarde, renommage atomique. */
    private fun ecrire(contenu: ContenuKitchenFlow) {
        // Always encoded with VERSION_FORMAT, so a version 1 file is stored as version 2 on its
        // first change.
        val texte = FORMAT.encodeToString(FichierJson.serializer(), contenu.versFichier(VERSION_FORMAT))
        try {
            chemin.parent?.let { Files.createDirectories(it) }
            val temporaire = chemin.resolveSibling("${chemin.fileName}.tmp")
            Files.writeString(temporaire, texte)
            // Flushes the temporary file to disk before it replaces the real file.
            RandomAccessFile(temporaire.toFile(), "rw").use { it.fd.sync() }
            // On the very first write there is no previous file to back up.
            if (Files.exists(chemin)) {
                val sauvegarde = chemin.resolveSibling("${chemin.fileName}.bak")
                Files.copy(chemin, sauvegarde, StandardCopyOption.REPLACE_EXISTING)
            }
            try {
                Files.move(temporaire, chemin, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporaire, chemin, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: IOException) {
            throw ErreurPersistance("ecriture impossible de $chemin", e)
        }
    }

    companion object {
        const val VERSION_FORMAT = 2

        internal val FORMAT = Json {
            prettyPrint = true
            encodeDefaults = true
            // Unknown keys in a file are ignored on read, and encodeDefaults writes every field
            // even when it holds its default.
            ignoreUnknownKeys = true
        }

        private val HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

        /** Migre un document lu vers le format courant. */
        internal fun migrer(fichier: FichierJson): FichierJson = when (fichier.version) {
            VERSION_FORMAT -> fichier
            1 -> fichier.copy(version = VERSION_FORMAT)
            in 1..<2 -> throw FormatFichierInvalideException("version ${fichier.version} : migration manquante vers $VERSION_FORMAT")
            else -> throw FormatFichierInvalideException("version ${fichier.version} inconnue (format courant : $VERSION_FORMAT)")
        }

        /** Dépôt adossé au fichier de l'`EmplacementDonnees` local. */
        fun parDefaut() = DepotFichierJson(EmplacementDonnees.fichier())
    }
}
