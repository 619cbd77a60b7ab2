/*
 * Exercises the dish list's long-press menu. It duplicates the salad, deletes the copy after
 * confirmation, and tries to delete the quiche, which the seeded menu uses. The repository is read
 * after each deletion attempt, so the refused deletion is shown to leave both seeded dishes in
 * place.
 */
package be.beltavia.kitchenflow

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** La liste des plats, depuis MainActivity. */
@RunWith(AndroidJUnit4::class)
class PlatsListeTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    private fun appuiLong(texte: String) = regle.onNodeWithText(texte).performTouchInput { longClick() }

    /**
     * Counterpart of attendreLeTexte: waits up to 10 seconds until no node carries the text, since
     * the deletion finishes off the main thread.
     */
    private fun attendreLAbsence(texte: String) =
        regle.waitUntil(10_000) { regle.onAllNodesWithText(texte).fetchSemanticsNodes().isEmpty() }

    @Test
    fun `un plat se duplique, un plat libre se supprime, un plat servi est refusé`() {
        regle.attendreLeTexte("Salade verte")
        appuiLong("Salade verte")
        regle.onNodeWithText("Dupliquer le plat").performClick()
        regle.attendreLeTexte("Salade verte (copie)")

        appuiLong("Salade verte (copie)")
        regle.onNodeWithText("Supprimer").performClick()
        regle.onNodeWithText("Supprimer le plat ?").assertIsDisplayed()
        // The label appears twice: this click hits the dialog's confirm button, while the one
        // before it hit the menu entry.
        regle.onNodeWithText("Supprimer").performClick()
        attendreLAbsence("Salade verte (copie)")
        // Only the two seeded ids remain, so the copy had its own id and the original salad was
        // not touched.
        assertEquals(listOf("quiche", "salade"), horsDuFil { depotDeLAppli.plats().map { it.id } })

        appuiLong("Quiche lorraine")
        regle.onNodeWithText("Supprimer").performClick()
        regle.onNodeWithText("Supprimer").performClick()
        // Deleting a dish that a menu uses is refused with a dialog that names that menu.
        regle.attendreLeTexte("Action impossible")
        regle.onNodeWithText("« Quiche lorraine » est utilisé par : Quiche et salade.", substring = true).assertIsDisplayed()
        regle.onNodeWithText("Compris").performClick()
        // Both seeded dishes are still stored after the refused deletion.
        assertEquals(2, horsDuFil { depotDeLAppli.plats().size })
    }
}
