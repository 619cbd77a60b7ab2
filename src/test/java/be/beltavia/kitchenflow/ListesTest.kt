package be.beltavia.kitchenflow

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Les listes de l'accueil (plats, menus) et l'éditeur de menu, depuis MainActivity. */
@RunWith(AndroidJUnit4::class)
class ListesTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    private fun appuiLong(texte: String) = regle.onNodeWithText(texte).performTouchInput { longClick() }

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
        regle.onNodeWithText("Supprimer").performClick()
        attendreLAbsence("Salade verte (copie)")
        assertEquals(listOf("quiche", "salade"), horsDuFil { depotDeLAppli.plats().map { it.id } })

        appuiLong("Quiche lorraine")
        regle.onNodeWithText("Supprimer").performClick()
        regle.onNodeWithText("Supprimer").performClick()
        regle.attendreLeTexte("Action impossible")
        regle.onNodeWithText("« Quiche lorraine » est utilisé par : Quiche et salade.", substring = true).assertIsDisplayed()
        regle.onNodeWithText("Compris").performClick()
        assertEquals(2, horsDuFil { depotDeLAppli.plats().size })
    }

    @Test
    fun `l'onglet Menus montre le menu amorcé, ouvre sa cuisson et le supprime après confirmation`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("Menus").performClick()
        regle.attendreLeTexte("Quiche lorraine + Salade verte")
        regle.onNodeWithText("Voir la cuisson").performClick()
        regle.attendreLeTexte("Préparer la pâte", substring = true)
        regle.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        regle.attendreLeTexte("Quiche et salade")
        appuiLong("Quiche et salade")
        regle.onNodeWithText("Supprimer « Quiche et salade » ?").assertIsDisplayed()
        regle.onNodeWithText("Supprimer").performClick()
        regle.attendreLeTexte("Aucun menu pour l'instant")
        assertEquals(0, horsDuFil { depotDeLAppli.menus().size })
    }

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
        regle.waitUntil(10_000) { regle.onAllNodesWithText("Choisissez au moins un plat.").fetchSemanticsNodes().isEmpty() }
        regle.onNodeWithText("Enregistrer").performClick()

        regle.waitUntil(10_000) { horsDuFil { depotDeLAppli.menus() }.any { it.nom == "Salade seule" } }
        val menu = horsDuFil { depotDeLAppli.menus().first { it.nom == "Salade seule" } }
        assertEquals(listOf("salade"), menu.plats.map { it.id })
    }
}
