/*
 * Drives the menu editor from the Menus tab through MainActivity. It creates a menu, makes the
 * first save fail against the database and retries it, reads back what the repository stored, and
 * reopens the menu to check its ticked dishes. It then corrupts one stored step so the editor must
 * show a read failure. Each step waits for screen text, because repository work runs on
 * Dispatchers.IO and the compose rule does not wait for it.
 */
package be.beltavia.kitchenflow

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** L'éditeur de menu, depuis MainActivity. */
@RunWith(AndroidJUnit4::class)
class EditionMenuTest {
    /**
     * Order 0 runs before the activity rule at order 1, so the view-model factory is reset before
     * MainActivity creates its view models.
     */
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `un menu se compose d'un nom et de plats cochés, puis s'enregistre`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("Menus").performClick()
        regle.attendreLeTexte("Quiche et salade")
        regle.onNodeWithText("+").performClick()
        regle.attendreLeTexte("Nouveau menu")
        regle.onNodeWithText("Donnez un nom au menu.").assertIsDisplayed()
        regle.onNodeWithText("Enregistrer").assertIsNotEnabled()
        regle.onNodeWithText("Nom du menu").performTextInput("Salade seule")
        regle.onNodeWithText("Choisissez au moins un plat.").assertIsDisplayed()
        regle.attendreLeTexte("Salade verte")
        // Les cases suivent l'ordre du catalogue : Quiche lorraine, puis Salade verte.
        regle.onAllNodes(isToggleable())[1].performClick()
        // Waiting for the hint to disappear shows that the ticked dish has reached the editor
        // state before Save is pressed.
        regle.waitUntil(10_000) { regle.onAllNodesWithText("Choisissez au moins un plat.").fetchSemanticsNodes().isEmpty() }
        // Un dépôt en panne : l'échec s'affiche, et l'enregistrement se retente.
        sqlDeLAppli("CREATE TRIGGER panne BEFORE INSERT ON menu BEGIN SELECT RAISE(ABORT, 'stockage en panne'); END")
        // The trigger aborts every insert into menu, so this save must fail and show the error
        // while the editor stays open.
        regle.onNodeWithText("Enregistrer").performClick()
        regle.attendreLeTexte("Enregistrement impossible : ", substring = true)
        // Dropping the trigger before the second click lets the same editor state be saved, which
        // shows that a failed save keeps the input.
        sqlDeLAppli("DROP TRIGGER panne")
        regle.onNodeWithText("Enregistrer").performClick()

        // The save finishes asynchronously after the click, so the repository is polled through
        // horsDuFil, off the main thread.
        regle.waitUntil(10_000) { horsDuFil { depotDeLAppli.menus() }.any { it.nom == "Salade seule" } }
        val menu = horsDuFil { depotDeLAppli.menus().first { it.nom == "Salade seule" } }
        // Only the second checkbox was ticked, so the menu must hold exactly one dish, the one
        // with id salade.
        assertEquals(listOf("salade"), menu.plats.map { it.id })

        // Rouvert depuis la liste, le menu montre ses plats cochés, et eux seuls.
        regle.attendreLeTexte("Salade seule")
        regle.onNodeWithText("Salade seule").performClick()
        regle.attendreLeTexte("Modifier le menu « Salade seule »")
        // Two toggles mean both catalogue dishes are listed; checking index 0 off and index 1 on
        // tests the saved selection, not a default.
        regle.waitUntil(10_000) { regle.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        regle.onAllNodes(isToggleable())[0].assertIsOff()
        regle.onAllNodes(isToggleable())[1].assertIsOn()

        // Un catalogue illisible : l'éditeur montre l'échec de lecture, et rien ne s'enregistre.
        regle.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        regle.attendreLeTexte("Voir la cuisson")
        // A zero duration on this stored step is what makes the catalogue unreadable here, so the
        // editor opened next must report a read failure.
        sqlDeLAppli("UPDATE etape SET duree = 0 WHERE id = 'quiche-pate'")
        regle.onNodeWithText("+").performClick()
        regle.attendreLeTexte("Lecture impossible : ", substring = true)
        // No catalogue was loaded, so Save stays disabled and nothing can be written.
        regle.onNodeWithText("Enregistrer").assertIsNotEnabled()
    }
}
