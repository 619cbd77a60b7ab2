/*
 * Builds a dish step by step in the dish editor and checks that validation blocks saving while a
 * parallel step has nothing waiting on it. It reorders steps through the long-press menu, then
 * compares the stored Plat field by field. Two private helpers share the step dialog: ajouterEtape
 * scrolls to the add button and opens a blank step, and renseignerEtape fills the name, can tick
 * the parallel box, and confirms. The last part reopens the dish, edits it, and checks that
 * abandoning on close leaves the stored name unchanged.
 */
package be.beltavia.kitchenflow

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.domain.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** L'éditeur de plat, depuis la liste des plats de MainActivity. */
@RunWith(AndroidJUnit4::class)
class EditionPlatTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * The add button can sit below the visible part of the step list, so the scrollable node is
     * scrolled to it before the click.
     */
    private fun ajouterEtape(nom: String, parallele: Boolean = false) {
        regle.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("＋  nouvelle étape"))
        regle.onNodeWithText("＋  nouvelle étape").performClick()
        renseignerEtape(nom, parallele)
    }

    /**
     * Used both for new steps and for steps inserted from the long-press menu, since both open the
     * same dialog with an empty Nom field.
     */
    private fun renseignerEtape(nom: String, parallele: Boolean = false) {
        regle.onNodeWithText("Nom").performTextInput(nom)
        // The parallel checkbox is scrolled into view before the click because it can lie outside
        // the visible part of the dialog.
        if (parallele) regle.onNodeWithText("En parallèle — ne bloque pas les autres étapes").performScrollTo().performClick()
        regle.onNodeWithText("Valider").performClick()
    }

    @Test
    fun `un plat se compose étape par étape, se valide, s'enregistre et se rouvre`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("+").performClick()
        regle.attendreLeTexte("Nouveau plat")
        regle.attendreLeTexte("Le nom du plat est vide.")
        regle.onNodeWithText("Enregistrer").assertIsNotEnabled()

        regle.onNodeWithText("Nom du plat").performTextInput("Omelette")
        ajouterEtape("Chauffer la poêle", parallele = true)
        ajouterEtape("Cuire")
        // While no step waits on the parallel step, the editor shows this warning and keeps Save
        // disabled.
        regle.onNodeWithText("Etape en parallele que personne n'attend", substring = true).assertIsDisplayed()
        regle.onNodeWithText("Enregistrer").assertIsNotEnabled()

        // « Cuire » attend la poêle : le plat devient valide.
        regle.onNodeWithText("Cuire").performClick()
        // Picking the parallel step inside the dialog for Cuire makes Cuire wait for it; the
        // scroll is there because that choice can be off screen.
        regle.onNodeWithText("Chauffer la poêle").performScrollTo().performClick()
        regle.onNodeWithText("Valider").performClick()

        // Appui long : insérer avant « Cuire », puis monter l'étape insérée en tête.
        regle.onNodeWithText("Cuire").performTouchInput { longClick() }
        regle.onNodeWithText("Insérer une étape avant").performClick()
        renseignerEtape("Battre les œufs")
        regle.onNodeWithText("Battre les œufs").performTouchInput { longClick() }
        // Inserted before Cuire, the new step sits second; moving it up once puts it first, giving
        // Battre, Chauffer, Cuire.
        regle.onNodeWithText("Monter").performClick()
        regle.onNodeWithText("Enregistrer").performClick()

        // This summary only shows once the save has finished and the editor has closed, which must
        // happen before the repository is read.
        regle.attendreLeTexte("3 étapes · 10 min")
        val plat = horsDuFil { depotDeLAppli.plats().first { it.nom == "Omelette" } }
        assertEquals(listOf("Battre les œufs", "Chauffer la poêle", "Cuire"), plat.etapes.map { it.nom })
        // The destructuring relies on the stored order asserted just above.
        val (battre, poele, cuire) = plat.etapes
        // The dependency is stored by step id, not by step name.
        assertEquals(listOf(poele.id), cuire.attendFinDe)
        assertEquals(true, poele.parallele)
        // No transition was set for this step in the editor, so Strict is what the editor stored
        // for a step that has a successor; the last step gets none.
        assertEquals(Transition.Strict, battre.transitionSuivante)
        assertNull(cuire.transitionSuivante)

        // Rouvert, il montre ce qui est enregistré ; fermer avec une modification demande confirmation.
        regle.onNodeWithText("Omelette").performClick()
        regle.attendreLeTexte("Modifier le plat « Omelette »")
        // The name field shows the stored name, and replacing its text is what marks the editor as
        // modified.
        regle.onNodeWithText("Omelette").performTextReplacement("Omelette baveuse")
        regle.onNodeWithContentDescription("Fermer").performClick()
        regle.onNodeWithText("Abandonner les modifications ?").assertIsDisplayed()
        regle.onNodeWithText("Abandonner").performClick()
        regle.attendreLeTexte("3 étapes · 10 min")
        // Abandoning writes nothing, so the stored name is still the original one.
        assertEquals("Omelette", horsDuFil { depotDeLAppli.plat(plat.id)?.nom })
    }
}
