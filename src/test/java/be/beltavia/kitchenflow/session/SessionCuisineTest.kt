/*
 * Checks that a session opened on a menu that is not running ignores the menu's real step times
 * and starts from the nominal schedule. Its last event must equal that of a session built from the
 * unchanged demo menu.
 */
package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.persistance.Demonstration
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** Les règles de la session de cuisson, sur lesquelles la timeline s'appuie. */
class SessionCuisineTest {
    private val maintenant = Instant.parse("2026-12-16T17:00:00Z")

    @Test
    fun `un menu qui n'est pas en cours repart du début nominal, sans les temps réels d'un ancien service`() {
        // Gives a start time one day old to a step from an earlier service.
        val ancien = Demonstration.menus.single().copy(
            etapesReelles = mapOf("quiche-pate" to EtapeReelle(maintenant.minus(Duration.ofDays(1)))),
        )
        val session = SessionCuisine(ancien, maintenant)
        assertEquals(emptyMap<String, EtapeReelle>(), session.etatsReels)
        assertEquals(SessionCuisine(Demonstration.menus.single(), maintenant).dernierEvenement, session.dernierEvenement)
    }
}
