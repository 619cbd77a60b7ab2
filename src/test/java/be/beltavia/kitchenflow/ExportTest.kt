/*
 * Exports the seeded dishes and menu through the home overflow menu and reads back the bytes that
 * were written. Robolectric's content resolver shadow maps a content Uri to an in-memory stream.
 * repondre answers the pending document request with that Uri, so the output can be parsed with
 * lireEchange and compared with the demonstration data.
 */
package be.beltavia.kitchenflow

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.persistance.Demonstration
import be.beltavia.kitchenflow.persistance.lireEchange
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** L'export d'un fichier d'échange, par le menu ⋮ de l'accueil. */
@RunWith(AndroidJUnit4::class)
class ExportTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `l'export écrit les plats et menus cochés dans le document créé`() {
        regle.ouvrirDuMenu("Exporter")
        regle.attendreLeTexte("via menu")
        val uri = Uri.parse("content://essai/export.json")
        val sortie = ByteArrayOutputStream()
        // Registered before the export click, so the stream exists when the app opens this Uri for
        // writing.
        shadowOf(regle.activity.contentResolver).registerOutputStream(uri, sortie)

        regle.onNodeWithText("  Exporter").performClick()
        // The request answered must be a create-document intent, meaning the user is choosing
        // where the file goes.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, regle.repondre(uri).action)
        regle.attendreLeTexte("2 plats et 1 menu exportés.")
        val contenu = lireEchange(sortie.toString(Charsets.UTF_8))
        assertEquals(Demonstration.plats, contenu.plats)
        assertEquals(listOf("menu-demo"), contenu.menus.map { it.id })
        regle.onNodeWithText("OK").performClick()

        // Rien de coché : rien à exporter.
        regle.onNodeWithText("Menus").performClick()
        regle.onNodeWithText("Plats").performClick()
        regle.onNodeWithText("  Exporter").assertIsNotEnabled()
    }
}
