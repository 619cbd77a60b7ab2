/*
 * Checks the Menus tab: the seeded menu appears with its dishes, its cooking screen opens and
 * closes with Back, and a long press offers to delete it. The first deletion runs against a
 * trigger that aborts deletes, so the error shows and the dialog stays open. The deletion is
 * retried after the trigger is dropped, until the list is empty and the repository holds no menu.
 */
package be.beltavia.kitchenflow

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** L'onglet Menus, depuis MainActivity. */
@RunWith(AndroidJUnit4::class)
class MenusListeTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * In this list, a long press is what opens the delete confirmation.
     */
    private fun appuiLong(texte: String) = regle.onNodeWithText(texte).performTouchInput { longClick() }

    @Test
    fun `l'onglet Menus montre le menu amorcé, ouvre sa cuisson et le supprime après confirmation`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("Menus").performClick()
        regle.attendreLeTexte("Quiche lorraine + Salade verte")
        regle.onNodeWithText("Voir la cuisson").performClick()
        // A step of the quiche on screen shows that the demonstration menu's cooking screen
        // opened.
        regle.attendreLeTexte("Préparer la pâte", substring = true)
        regle.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        regle.attendreLeTexte("Quiche et salade")
        appuiLong("Quiche et salade")
        regle.onNodeWithText("Supprimer « Quiche et salade » ?").assertIsDisplayed()
        // Un dépôt en panne : l'échec s'affiche, la boîte reste ouverte et la suppression se retente.
        sqlDeLAppli("CREATE TRIGGER panne BEFORE DELETE ON menu BEGIN SELECT RAISE(ABORT, 'stockage en panne'); END")
        // This click fails under the trigger; the dialog stays open, so the same Supprimer button
        // can be clicked again once the trigger is gone.
        regle.onNodeWithText("Supprimer").performClick()
        regle.attendreLeTexte("Suppression impossible : ", substring = true)
        sqlDeLAppli("DROP TRIGGER panne")
        regle.onNodeWithText("Supprimer").performClick()
        regle.attendreLeTexte("Aucun menu pour l'instant")
        // The seeded menu was the only one, so none remains.
        assertEquals(0, horsDuFil { depotDeLAppli.menus().size })
    }
}
