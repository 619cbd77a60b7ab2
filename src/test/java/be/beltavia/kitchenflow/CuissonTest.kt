package be.beltavia.kitchenflow

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** La timeline de cuisson du menu de démonstration, depuis MainActivity. */
@RunWith(AndroidJUnit4::class)
class CuissonTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    private fun menuEnregistre() = horsDuFil { depotDeLAppli.menu("menu-demo")!! }

    private fun retour() = regle.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun `on joue, démarre, termine, décale le service, arme et ajuste, et tout se retrouve à la réouverture`() {
        regle.ouvrirLaCuisson()
        regle.cliquer("▶ Jouer")
        regle.attendreLeTexte("■ Arrêter")
        regle.waitUntil(10_000) { menuEnregistre().enMarche == true }
        val service = menuEnregistre().heureCible!!

        regle.cliquer("Démarrer")
        regle.attendreLeTexte("En cours")
        regle.cliquer("Terminer")
        regle.attendreLeTexte("Terminée · ", substring = true)

        regle.cliquer("Service +15 min")
        regle.waitUntil(10_000) { menuEnregistre().heureCible == service.plus(Duration.ofMinutes(15)) }

        // Sur « Cuire les lardons », la deuxième ligne : une alarme de début, puis une minute de plus.
        regle.cliquer("Armer ▶", 1)
        regle.attendreLeTexte("Cuire les lardons · 8 min ▶")
        regle.cliquer("+1 min", 1)
        regle.attendreLeTexte("Cuire les lardons · 9 min ▶")
        regle.cliquer("Rétablir la durée")
        regle.attendreLeTexte("Cuire les lardons · 8 min ▶")

        val menu = menuEnregistre()
        assertNotNull(menu.etapesReelles.getValue("quiche-pate").finReelle)
        assertTrue(menu.plats.first().etapes.first { it.id == "quiche-lardons" }.alarmeDebut)
        assertEquals(emptyMap<String, Duration>(), menu.dureesAjustees)

        retour()
        regle.attendreLeTexte("Voir la cuisson")
        regle.cliquer("Voir la cuisson")
        regle.attendreLeTexte("Terminée · ", substring = true)
        regle.onNodeWithText("■ Arrêter").assertExists()
        regle.onNodeWithText("Cuire les lardons · 8 min ▶").assertExists()
    }
}
