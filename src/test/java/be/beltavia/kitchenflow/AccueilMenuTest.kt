package be.beltavia.kitchenflow

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.ui.ADRESSE_GUIDE
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Le menu ⋮ de l'accueil : ses adresses s'ouvrent dans le navigateur, « À propos » montre la version et la source d'installation. */
@RunWith(AndroidJUnit4::class)
class AccueilMenuTest {
    @get:Rule(order = 0)
    val fabrique = FabriqueDeModelesNeuve()

    @get:Rule(order = 1)
    val regle = createAndroidComposeRule<MainActivity>()

    private fun adresseOuverte(): String? {
        val intent = shadowOf(regle.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    @Test
    fun `les adresses s'ouvrent en ACTION_VIEW et À propos donne la version, la source d'installation et les liens`() {
        regle.attendreLeTexte("Quiche lorraine")
        regle.onNodeWithText("⋮").performClick()
        regle.onNodeWithText("Guide").performClick()
        assertEquals(ADRESSE_GUIDE, adresseOuverte())

        regle.onNodeWithText("⋮").performClick()
        regle.onNodeWithText("À propos").performClick()
        regle.attendreLeTexte("Version 1.0")
        regle.onNodeWithText("Installée hors Play (APK direct)").assertExists()
        regle.onNodeWithText("https://depot.example/kitchenflow").performClick()
        assertEquals("https://depot.example/kitchenflow", adresseOuverte())
        regle.onNodeWithText("Fermer").performClick()
    }
}
