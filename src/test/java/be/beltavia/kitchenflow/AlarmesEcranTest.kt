package be.beltavia.kitchenflow

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.alarmes.MinuterieService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Les alarmes de la timeline : programmées dans l'AlarmManager, et sonnant à l'écran. */
@RunWith(AndroidJUnit4::class)
class AlarmesEcranTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `les alarmes à venir sont programmées, une alarme échue sonne à l'écran jusqu'à l'acquittement`() {
        val contexte = ApplicationProvider.getApplicationContext<Context>()
        regle.ouvrirLaCuisson()
        regle.cliquer("▶ Jouer")
        regle.attendreLeTexte("■ Arrêter")
        regle.cliquer("Armer ▶", 1)
        val alarmes = shadowOf(contexte.getSystemService(AlarmManager::class.java))
        regle.waitUntil(10_000) { alarmes.scheduledAlarms.isNotEmpty() }
        val demarrage = shadowOf(alarmes.scheduledAlarms.single().operation).savedIntent
        assertEquals("menu-demo", demarrage.getStringExtra(MainActivity.EXTRA_MENU))
        assertEquals("Cuire les lardons", demarrage.getStringExtra(MinuterieService.EXTRA_TITRE))

        // Une alarme échue sonne à l'écran jusqu'à ce qu'on l'acquitte.
        regle.cliquer("Armer ▶", 0)
        regle.cliquer("Service −15 min")
        regle.attendreLeTexte("J'ai entendu")
        regle.onNodeWithText("⏰ Quiche lorraine — Préparer la pâte (début)").assertExists()
        regle.cliquer("J'ai entendu")
        regle.waitUntil(10_000) { regle.onAllNodesWithText("J'ai entendu").fetchSemanticsNodes().isEmpty() }
    }
}
