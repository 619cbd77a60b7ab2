/*
 * Covers the repositories that work without a screen: the JSON dish-and-menu file, the settings
 * file, the JSONL run journal, the in-memory repository, and readable id generation. Each test
 * works in a fresh temporary folder. Several tests edit the written file as plain text to mimic an
 * older version, an inconsistent catalogue, bad values or a cut-off last line, then check that
 * loading accepts, migrates or rejects it.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Identifiants
import be.beltavia.kitchenflow.session.SessionCuisine
import be.beltavia.kitchenflow.session.persisterDans
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Les dépôts sans écran : fichier JSON, paramètres, journal de déroulement, mémoire, et les ids. */
class FichiersTest {
    @get:Rule
    val dossier = TemporaryFolder()

    private val instant = Instant.parse("2026-12-01T10:00:00Z")
    private val quiche = Demonstration.quiche
    private val salade = Demonstration.salade
    private val menu = Demonstration.menus.single()

    private fun chemin(nom: String): Path = dossier.root.toPath().resolve(nom)

    @Test
    fun `le fichier JSON garde plats et menus, sauvegarde l'état précédent et migre la version 1`() {
        val depot = DepotFichierJson(chemin("kitchenflow.json"))
        Demonstration.plats.forEach(depot::enregistrerPlat)
        depot.enregistrerMenu(menu)
        // A fresh repository on the same path proves the data was read back from disk rather than
        // from memory.
        assertEquals(listOf(quiche, salade), DepotFichierJson(depot.chemin).plats())
        assertEquals(listOf(menu), DepotFichierJson(depot.chemin).menus())
        // A ".bak" file exists after several writes, so each write saves the previous content
        // first.
        assertTrue(Files.exists(chemin("kitchenflow.json.bak")))
        assertThrows(PlatUtiliseException::class.java) { depot.supprimerPlat("salade") }

        // Lowering the version marker to 1 must still load, and the next write (`supprimerMenu`)
        // stores the file again as version 2.
        Files.writeString(depot.chemin, Files.readString(depot.chemin).replace("\"version\": 2", "\"version\": 1"))
        assertEquals(listOf(menu), depot.menus())
        depot.supprimerMenu(menu.id)
        assertTrue(Files.readString(depot.chemin).contains("\"version\": 2"))
    }

    @Test
    fun `un fichier incohérent est refusé, puis écarté`() {
        val depot = DepotFichierJson(chemin("kitchenflow.json"))
        depot.enregistrerPlat(salade)
        // Renaming salade's id leaves the inserted menu pointing at an id missing from the
        // catalogue; the replacement relies on the file holding an empty menu list.
        val sansSalade = Files.readString(depot.chemin).replaceFirst("\"id\": \"salade\"", "\"id\": \"autre\"")
        Files.writeString(depot.chemin, sansSalade.replace("\"menus\": []", """"menus": [{"id": "m", "nom": "M", "date_creation": "$instant", "plats": ["salade"]}]"""))
        assertThrows(FormatFichierInvalideException::class.java) { depot.plats() }
        // An unknown version number is rejected as well.
        Files.writeString(depot.chemin, """{"version": 3}""")
        assertThrows(FormatFichierInvalideException::class.java) { depot.plats() }

        // Setting the unreadable file aside renames it with a ".corrompu" suffix and returns the
        // new path. The repository then reads as empty, and a second call finds no file and
        // returns null.
        val ecarte = depot.ecarterFichierIllisible()!!
        assertTrue(ecarte.fileName.toString().endsWith(".corrompu"))
        assertFalse(Files.exists(depot.chemin))
        assertEquals(emptyList<Any>(), depot.plats())
        assertNull(depot.ecarterFichierIllisible())
    }

    @Test
    fun `les paramètres du fichier JSON ont des défauts et refusent une tolérance négative`() {
        val depot = DepotParametres(chemin("parametres.json"))
        // Loading without a file gives defaults and creates nothing; only `assurerLeFichier`
        // writes the file.
        assertEquals(Parametres(), depot.charger())
        assertFalse(Files.exists(depot.chemin))
        assertEquals(Parametres(), depot.assurerLeFichier())
        assertTrue(Files.exists(depot.chemin))

        val reglages = Parametres(Duration.ofSeconds(45), terminerLesEtapesAmont = false, modeDebug = true)
        depot.enregistrer(reglages)
        assertEquals(reglages, depot.charger())
        // A negative tolerance is refused at load time even though the rest of the file is valid.
        Files.writeString(depot.chemin, """{"version": 1, "tolerance_retard_defaut_secondes": -5}""")
        assertThrows(FormatFichierInvalideException::class.java) { depot.charger() }
    }

    @Test
    fun `le journal de déroulement se relit, une dernière ligne tronquée tolérée, et la session y écrit`() {
        val journal = DepotDeroulement(chemin("deroulement.jsonl"))
        journal.ecrireEntete("KitchenFlow", Demonstration.plats, Parametres(Duration.ofSeconds(30)), instant)
        journal.ecrireOuverture(menu, instant)
        val releve = Releve(
            a = instant, enMarche = true, service = instant.plusSeconds(3600), tFinEstimee = instant.plusSeconds(3700),
            axe = Creneau(instant, instant.plusSeconds(3600)), largeur = 1.5,
            etapes = listOf(ReleveEtape("quiche", "quiche-pate", instant, instant.plusSeconds(600),
                repereDebut = instant, etat = "EN_COURS", finEffective = instant.plusSeconds(600), tache = true)),
        )
        journal.ecrireReleve(releve)

        // Une session branchée sur un dépôt et le journal y consigne chaque geste.
        val session = SessionCuisine(menu, instant)
        // Once attached to a repository and the journal, the session records `jouer` as an
        // AVIS_MENU line in the journal, with the menu marked as running.
        session.persisterDans(DepotMemoire(Demonstration.plats, listOf(menu)), journal)
        session.jouer(instant)
        // An incomplete JSON line without a newline mimics a write cut off mid-line; loading keeps
        // the lines before it and sets `tronque`.
        Files.writeString(journal.chemin, "{\"version\": 1, \"type\": \"av", java.nio.file.StandardOpenOption.APPEND)

        val relu = journal.charger()
        assertTrue(relu.tronque)
        assertEquals(Duration.ofSeconds(30), relu.parametres.toleranceRetardDefaut)
        assertEquals(Demonstration.plats, relu.plats)
        // The header yields settings and dishes, not a line, so only opening, reading and menu
        // notice are listed.
        assertEquals(listOf(TypeLigne.OUVERTURE, TypeLigne.RELEVE, TypeLigne.AVIS_MENU), relu.lignes.map { it.type })
        assertEquals(listOf(releve), relu.releves)
        assertEquals(true, relu.lignes.last().menu?.enMarche)

        // With a newline and another line after it, the damage is no longer a cut-off last line,
        // so loading fails.
        Files.writeString(journal.chemin, "\n{}", java.nio.file.StandardOpenOption.APPEND)
        assertThrows(FormatFichierInvalideException::class.java) { journal.charger() }
    }

    @Test
    fun `le dépôt en mémoire refuse un plat servi et un menu hors catalogue, sans écrire`() {
        val depot = DepotMemoire(listOf(salade), listOf(menu.copy(plats = listOf(salade))))
        // The exception lists the names of the menus that still use the dish.
        assertEquals(listOf("Quiche et salade"), assertThrows(PlatUtiliseException::class.java) { depot.supprimerPlat("salade") }.menus)
        // This repository has no quiche, so the full demo menu is refused. The write count of zero
        // shows that neither refused call wrote anything.
        assertThrows(IllegalArgumentException::class.java) { depot.enregistrerMenu(menu) }
        assertEquals(0, depot.nombreEcritures)
        // Renaming the catalogue dish changes what the menu returns, so menus see the current dish
        // rather than a stale copy.
        depot.enregistrerPlat(salade.copy(nom = "Salade du jardin"))
        assertEquals("Salade du jardin", depot.menus().single().plats.single().nom)
    }

    @Test
    fun `les identifiants lisibles partent du nom, sans accents ni ligatures, coupés à 24`() {
        // The name is turned into a slug and joined to the suffix with a hyphen: accents are
        // stripped, "Œ" becomes "oe", "ß" becomes "ss", and punctuation disappears.
        assertEquals("quiche-lorraine-u", Identifiants.generer("Quiche lorraine", "u"))
        assertEquals("oeufs-a-la-creme-strasse-u", Identifiants.generer("Œufs à la crème, Straße !", "u"))
        // "tarte-tatin-aux-pommes-d" is exactly 24 characters, so the cut falls inside "d'été".
        assertEquals("tarte-tatin-aux-pommes-d", Identifiants.prefixe("Tarte Tatin aux pommes d'été"))
        // Coupé à 24 sur un trait d'union : le trait final disparaît aussi.
        assertEquals("abcdefghijklmnopqrstuvw", Identifiants.prefixe("abcdefghijklmnopqrstuvw xyz"))
        // A name with no usable characters gives an empty prefix, and the id is the suffix alone,
        // with no hyphen.
        assertEquals("u", Identifiants.generer("!!!", "u"))
    }
}
