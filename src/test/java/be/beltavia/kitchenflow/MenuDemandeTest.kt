package be.beltavia.kitchenflow

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.persistance.amorcerSiVide
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * L'extra MENU (posé par la notification d'une minuterie) ouvre la cuisson de ce menu, que
 * l'activité soit créée ou qu'elle reçoive un nouvel intent (SINGLE_TOP).
 */
@RunWith(AndroidJUnit4::class)
class MenuDemandeTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createEmptyComposeRule()

    @Test
    fun `le menu demandé s'ouvre à la création comme sur un nouvel intent`() {
        // La notification ne vient que d'un menu déjà enregistré.
        horsDuFil { depotDeLAppli.amorcerSiVide() }
        val demande = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_MENU, "menu-demo")
        val activite = Robolectric.buildActivity(MainActivity::class.java, demande).setup()
        regle.attendreLeTexte("▶ Jouer")
        regle.onNodeWithText("Quiche et salade").assertExists()

        activite.get().onBackPressedDispatcher.onBackPressed()
        regle.attendreLeTexte("KitchenFlow")
        activite.newIntent(demande)
        regle.attendreLeTexte("▶ Jouer")
    }
}
