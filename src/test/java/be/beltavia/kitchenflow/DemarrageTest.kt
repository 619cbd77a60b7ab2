package be.beltavia.kitchenflow

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DemarrageTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `l'accueil montre le titre, les onglets et les plats amorcés une seule fois`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("KitchenFlow").assertIsDisplayed()
        regle.onAllNodesWithText("Plats")[0].assertIsDisplayed()
        regle.onNodeWithText("Menus").assertIsDisplayed()
        regle.onNodeWithText("Salade verte").assertIsDisplayed()
        regle.onNodeWithText("10 étapes · 1 h 23").assertIsDisplayed()

        // Un second démarrage n'ajoute rien.
        regle.activityRule.scenario.recreate()
        regle.attendreLeTexte("Quiche lorraine")
        assertEquals(2, horsDuFil { depotDeLAppli.plats().size })
        assertEquals(1, horsDuFil { depotDeLAppli.menus().size })
    }
}
