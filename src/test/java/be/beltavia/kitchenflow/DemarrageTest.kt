package be.beltavia.kitchenflow

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Le démarrage, tel qu'Android lance l'appli : MainActivity du manifeste. Laisse une capture de
 * l'accueil dans target/accueil.png (la commande de démarrage du README).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemarrageTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `l'accueil montre le titre, les onglets et les plats amorcés une seule fois`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("KitchenFlow").assertIsDisplayed()
        regle.onAllNodesWithText("Plats")[0].assertIsDisplayed()
        regle.onNodeWithText("Menus").assertIsDisplayed()
        regle.onNodeWithText("Salade verte").assertIsDisplayed()
        regle.onNodeWithText("10 étapes · 1 h 23").assertIsDisplayed()
        capturer(File("target/accueil.png"))

        // Un second démarrage n'ajoute rien.
        regle.activityRule.scenario.recreate()
        regle.attendreLeTexte("Quiche lorraine")
        assertEquals(2, horsDuFil { depotDeLAppli.plats().size })
        assertEquals(1, horsDuFil { depotDeLAppli.menus().size })
    }

    private fun capturer(fichier: File) {
        val vue = regle.activity.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        regle.runOnUiThread { vue.draw(Canvas(image)) }
        fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
