/*
 * Checks that the exchange text reads back what it writes, and how an import plan matches it
 * against a repository. `texteEchange` turns dishes and menus into text, and `lireEchange` parses
 * that text back. `PlanImport.de` gives each dish in the text a situation relative to the local
 * repository, and `appliquer` writes only the dishes and menus that are checked. The last test
 * changes the shared `local` repository, which JUnit builds anew for each test.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le texte d'échange (texteEchange, lireEchange) et le plan d'import qui le confronte au dépôt. */
class EchangeFichierTest {
    private val quiche = Demonstration.quiche
    private val salade = Demonstration.salade
    private val local = DepotMemoire(listOf(quiche, salade), Demonstration.menus)

    /**
     * The step id defaults to the dish id plus "-cuire", for example "soupe-cuire"; passing
     * `etapeId` lets a dish reuse a step id the repository already holds.
     */
    private fun plat(id: String, nom: String, etapeId: String = "$id-cuire") =
        Plat(id, nom, etapes = listOf(Etape(etapeId, "Cuire", Duration.ofMinutes(10))))

    @Test
    fun `l'échange relit ce qu'il écrit et refuse un menu sans ses plats ou un texte illisible`() {
        // Quiche is passed twice but comes back once, with first-seen order kept, so duplicate
        // dishes are dropped on write or read.
        val texte = texteEchange(listOf(quiche, salade, quiche), Demonstration.menus)
        val contenu = lireEchange(texte)
        assertEquals(listOf(quiche, salade), contenu.plats)
        // Menus come back with `heureCible` cleared, so a target time does not travel through the
        // exchange.
        assertEquals(Demonstration.menus.map { it.copy(heureCible = null) }, contenu.menus)

        // The demo menu refers to quiche, which this list lacks, so writing is refused.
        assertThrows(IllegalArgumentException::class.java) { texteEchange(listOf(salade), Demonstration.menus) }
        assertThrows(FormatFichierInvalideException::class.java) { lireEchange("{") }
        assertThrows(FormatFichierInvalideException::class.java) {
            // A null constraint type counts as a format error, not as a missing value.
            lireEchange(texte.replace("\"type_contrainte\": \"FLOTTANT_LIBRE\"", "\"type_contrainte\": null"))
        }
    }

    @Test
    fun `chaque plat du fichier a sa situation face au dépôt`() {
        // The four dishes cover one case each: a new id gives AJOUT, salade's id gives
        // REMPLACEMENT, a new id with quiche's name gives DOUBLON_DE_NOM, and reusing quiche's
        // step id "quiche-pate" gives REFUSE.
        val ajout = plat("soupe", "Soupe")
        val homonyme = plat("autre-quiche", "Quiche lorraine")
        val collision = plat("tarte", "Tarte", etapeId = "quiche-pate")
        val plan = PlanImport.de(texteEchange(listOf(ajout, salade, homonyme, collision), emptyList()), local)

        assertEquals(
            listOf(SituationPlat.AJOUT, SituationPlat.REMPLACEMENT, SituationPlat.DOUBLON_DE_NOM, SituationPlat.REFUSE),
            plan.plats.map { it.situation },
        )
        assertEquals(salade, plan.plats[1].platLocal)
        assertTrue(plan.plats[3].motif!!.contains("le plat local 'Quiche lorraine'"))
        // Checking a refused dish makes the whole application throw.
        assertThrows(IllegalArgumentException::class.java) { plan.appliquer(setOf("tarte"), emptySet(), local) }
    }

    @Test
    fun `un menu n'est possible qu'avec ses plats, cochés ou déjà là, et l'application suit les coches`() {
        val soupe = plat("soupe", "Soupe")
        val menu = Menu("soir", "Soir", listOf(soupe, salade), dateCreation = Instant.parse("2026-12-01T18:00:00Z"))
        val plan = PlanImport.de(texteEchange(listOf(soupe, salade), listOf(menu)), local)
        val ligne = plan.menus.single()

        // Salade counts because it is already local, but soupe exists only in the file, so the
        // menu needs soupe checked.
        assertFalse(plan.menuPossible(ligne, emptySet()))
        assertEquals("Soupe", plan.platManquant(ligne, setOf("salade")))
        assertNull(plan.platManquant(ligne, setOf("soupe")))
        assertThrows(IllegalArgumentException::class.java) { plan.appliquer(emptySet(), setOf("soir"), local) }

        plan.appliquer(setOf("soupe"), setOf("soir"), local)
        // The new dish is appended after the existing ones, and the menu keeps the dish order it
        // has in the file.
        assertEquals(listOf("quiche", "salade", "soupe"), local.plats().map { it.id })
        assertEquals(listOf("soupe", "salade"), local.menu("soir")!!.plats.map { it.id })
    }
}
