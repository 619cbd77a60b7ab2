/*
 * Imports an exchange file that holds a new dish, a changed copy of a seeded dish and a new menu.
 * The file picker is first answered with a document that is not JSON. The shadow content resolver
 * serves both Uris from memory: the first must lead to the unreadable-file message and its retry
 * button, and the second to a preview that states the fate of each item. After the import is
 * applied, the repository is checked item by item.
 */
package be.beltavia.kitchenflow

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.Demonstration
import be.beltavia.kitchenflow.persistance.texteEchange
import java.io.ByteArrayInputStream
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** L'import d'un fichier d'échange, par le menu ⋮ de l'accueil. */
@RunWith(AndroidJUnit4::class)
class ImportTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `l'import montre la situation de chaque plat, propose un autre fichier et applique ce qui est coché`() {
        val soupe = Plat("soupe", "Soupe", etapes = listOf(Etape("soupe-cuire", "Cuire la soupe", Duration.ofMinutes(20))))
        // It keeps the seeded salad's id but has a new description, so the import must replace
        // that dish rather than add one.
        val salade = Demonstration.salade.copy(description = "Du jardin")
        // The menu's dishes are the two above, so its preview line names both of them.
        val menu = Menu("soir", "Soir", listOf(soupe, salade), dateCreation = Instant.parse("2026-12-01T18:00:00Z"))
        val resolveur = shadowOf(regle.activity.contentResolver)
        val mauvais = Uri.parse("content://essai/mauvais.json")
        val bon = Uri.parse("content://essai/echange.json")
        resolveur.registerInputStream(mauvais, ByteArrayInputStream("pas du JSON".toByteArray()))
        // The readable file is produced by texteEchange from domain objects rather than written as
        // JSON by hand.
        resolveur.registerInputStream(bon, ByteArrayInputStream(texteEchange(listOf(soupe, salade), listOf(menu)).toByteArray()))

        regle.ouvrirDuMenu("Importer")
        // waitForIdle lets the picker request be started before repondre takes it.
        regle.waitForIdle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, regle.repondre(mauvais).action)
        regle.attendreLeTexte("Fichier illisible", substring = true)
        regle.onNodeWithText("Choisir un autre fichier…").performClick()
        regle.waitForIdle()
        regle.repondre(bon)

        // The soup is new and has one step; the salad shares a seeded id, which is why the next
        // line says Remplacera.
        regle.attendreLeTexte("Sera ajouté · 1 étape")
        regle.onNodeWithText("Remplacera « Salade verte »").assertExists()
        regle.onNodeWithText("Sera ajouté · Soupe + Salade verte").assertExists()
        regle.onNodeWithText("Appliquer l'import").performClick()
        // One dish added (soup), one replaced (salad) and one menu imported, which matches the
        // three preview lines.
        regle.attendreLeTexte("1 plat ajouté, 1 plat remplacé, 1 menu importé.")

        val plats = horsDuFil { depotDeLAppli.plats() }
        // The whole soup compares equal, so its id, name, step and duration come through the
        // import unchanged.
        assertEquals(soupe, plats.first { it.id == "soupe" })
        assertEquals("Du jardin", plats.first { it.id == "salade" }.description)
        // The menu keeps its dish order, soup then salad.
        assertEquals(listOf("soupe", "salade"), horsDuFil { depotDeLAppli.menu("soir")!!.plats.map { it.id } })
    }
}
