/*
 * Checks that the settings file does not exist until the step editor first needs a setting, and
 * that it is then written with default values. It also checks that a tolerance saved through
 * depotParametres shows up in the next step editor. nouvelleEtape opens a new dish and its first
 * step dialog, and retourALAccueil backs out of both so the next nouvelleEtape starts from home.
 */
package be.beltavia.kitchenflow

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.persistance.Parametres
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Les réglages du DataStore : écrits au premier usage, leur tolérance par défaut sert l'éditeur d'étape. */
@RunWith(AndroidJUnit4::class)
class ReglagesTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    private val appli = ApplicationProvider.getApplicationContext<KitchenFlowApplication>()

    private fun nouvelleEtape() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("+").performClick()
        regle.attendreLeTexte("＋  nouvelle étape")
        regle.onNodeWithText("＋  nouvelle étape").performClick()
    }

    private fun retourALAccueil() {
        // Two Back presses, one for each level that nouvelleEtape opened.
        repeat(2) {
            regle.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            regle.waitForIdle()
        }
    }

    @Test
    fun `les défauts s'écrivent au premier usage et la tolérance réglée passe dans l'éditeur`() {
        regle.attendreLeTexte("Quiche lorraine")
        val fichier = File(appli.filesDir, "datastore/parametres.preferences_pb")
        // Showing home alone must not create the DataStore file.
        assertFalse(fichier.exists())
        nouvelleEtape()
        // The editor shows 20 s, the default tolerance, which the next assertion confirms equals
        // the value in Parametres().
        regle.attendreLeTexte("(20 s).", substring = true)
        assertTrue(fichier.exists())
        // runBlocking is nested inside horsDuFil so the suspending load runs off the main thread.
        assertEquals(Parametres(), horsDuFil { runBlocking { appli.depotParametres.charger() } })

        horsDuFil { runBlocking { appli.depotParametres.enregistrer(Parametres(toleranceRetardDefaut = Duration.ofSeconds(45))) } }
        retourALAccueil()
        nouvelleEtape()
        // The saved 45 s now replaces the 20 s default in the new editor.
        regle.attendreLeTexte("(45 s).", substring = true)
    }
}
