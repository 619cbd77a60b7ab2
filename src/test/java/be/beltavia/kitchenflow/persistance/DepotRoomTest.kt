/*
 * Round-trips domain objects through the on-disk Room database opened with
 * BaseKitchenFlow.surDisque, and checks the link rule between dishes and menus. The sample dish
 * and menu fill every optional field: parallel steps, dependencies, transitions, tolerance, actual
 * step times and adjusted durations. Equality after closing and reopening the database therefore
 * shows that the mapping drops nothing. Each test runs inside horsDuFil because Room refuses the
 * main thread.
 */
package be.beltavia.kitchenflow.persistance

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.horsDuFil
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** Les plats et menus de l'appli vivent dans le fichier Room (BaseKitchenFlow.surDisque). */
@RunWith(AndroidJUnit4::class)
class DepotRoomTest {
    private val contexte = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val instant = Instant.parse("2026-12-01T10:00:00Z")

    /**
     * Every Etape option is set on at least one step, so a field the mapping dropped would break
     * equality.
     */
    private val plat = Plat(
        id = "gratin",
        nom = "Gratin",
        description = "Au four",
        etapes = listOf(
            Etape("gratin-four", "Préchauffer", Duration.ofMinutes(10), parallele = true),
            Etape("gratin-eplucher", "Éplucher", Duration.ofMinutes(15), instructions = "Fines tranches",
                transitionSuivante = Transition.FlottantBorne(Duration.ofMinutes(5)), tache = true,
                tolerance = Duration.ofSeconds(30)),
            Etape("gratin-cuire", "Cuire", Duration.ofMinutes(40), attendFinDe = listOf("gratin-four"), alarmeFin = true),
        ),
        transitionService = Transition.FlottantLibre,
        dateCreation = instant,
        dateModification = instant,
    )

    /**
     * enMarche, etapesReelles and dureesAjustees hold run state, with the maps keyed by step ids
     * of the dish.
     */
    private val menu = Menu(
        id = "soir",
        nom = "Soir",
        plats = listOf(plat),
        heureCible = instant.plusSeconds(7200),
        dateCreation = instant,
        etapesReelles = mapOf("gratin-eplucher" to EtapeReelle(instant, instant.plusSeconds(900))),
        enMarche = true,
        dureesAjustees = mapOf("gratin-cuire" to Duration.ofMinutes(45)),
    )

    @Test
    fun `un plat et un menu se relisent égaux après réouverture de la base`() = horsDuFil {
        val base = BaseKitchenFlow.surDisque(contexte, "essai.db")
        DepotRoom(base).apply { enregistrerPlat(plat); enregistrerMenu(menu) }
        // Closing and reopening makes the reads below come from the file rather than from the
        // first database instance.
        base.close()

        val relue = DepotRoom(BaseKitchenFlow.surDisque(contexte, "essai.db"))
        assertEquals(listOf(plat), relue.plats())
        // Each assertEquals compares whole lists, so every field of each element takes part
        // through equals.
        assertEquals(listOf(menu), relue.menus())
    }

    @Test
    fun `un plat servi dans un menu ne se supprime pas, supprimer le menu retire ses liens`() = horsDuFil {
        val base = BaseKitchenFlow.surDisque(contexte, "essai.db")
        val depot = DepotRoom(base).apply { enregistrerPlat(plat); enregistrerMenu(menu) }

        // The exception carries the names of the menus that use the dish, here only Soir.
        val refus = assertThrows(PlatUtiliseException::class.java) { depot.supprimerPlat("gratin") }
        assertEquals(listOf("Soir"), refus.menus)
        assertEquals(listOf(plat), depot.plats())

        depot.supprimerMenu("soir")
        // compterReferences counts dish–menu links; zero shows that deleting the menu removed its
        // link rows.
        assertEquals(0, base.menuDao().compterReferences())
        // With no link left, the same deletion now succeeds.
        depot.supprimerPlat("gratin")
        assertEquals(emptyList<Plat>(), depot.plats())
    }
}
