/*
 * Starts MainActivity with the EXTRA_MENU extra and checks that the named menu's cooking screen
 * opens. It then returns home and delivers the same intent to the running activity. The rule order
 * matters: the view-model factory is reset first, then the repository is seeded so the requested
 * id exists, and only then is the activity launched with that intent.
 */
package be.beltavia.kitchenflow

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import be.beltavia.kitchenflow.persistance.amorcerSiVide
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/**
 * L'extra MENU (posé par la notification d'une minuterie) ouvre la cuisson de ce menu, que
 * l'activité soit créée ou qu'elle reçoive un nouvel intent (SINGLE_TOP).
 */
@RunWith(AndroidJUnit4::class)
class MenuDemandeTest {
    /**
     * Built once and reused for both deliveries; its extra names the seeded demonstration menu.
     */
    private val demande = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_MENU, "menu-demo")

    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    /** La notification ne vient que d'un menu déjà enregistré. */
    @get:Rule(order = 1)
    val amorce = object : ExternalResource() {
        override fun before() = horsDuFil { depotDeLAppli.amorcerSiVide() }
    }

    /**
     * A custom activity provider is used because the activity must be launched with a chosen
     * intent; onActivity fills the variable before it is read.
     */
    @get:Rule(order = 2)
    val regle = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(demande)) { r ->
        var activite: MainActivity? = null
        r.scenario.onActivity { activite = it }
        activite!!
    }

    @Test
    fun `le menu demandé s'ouvre à la création comme sur un nouvel intent`() {
        // The play button shows that the cooking screen opened without any navigation.
        regle.attendreLeTexte("▶ Jouer")
        regle.onNodeWithText("Quiche et salade").assertExists()

        regle.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Waiting for the home title ensures that the second delivery starts from home, not from
        // the cooking screen.
        regle.attendreLeTexte("KitchenFlow")
        // Comme Android pour une activité SINGLE_TOP : pause, nouvel intent, reprise.
        regle.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        regle.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, demande) }
        regle.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Seeing the play button again shows that the new-intent path also handles the extra.
        regle.attendreLeTexte("▶ Jouer")
    }
}
