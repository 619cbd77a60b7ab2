/*
 * Turns a menu id carried by a launching or re-delivered intent into Compose state that Appli
 * reads and clears once it has opened that menu's timeline. The id lives in a mutableStateOf
 * field, so a new intent arriving while the activity runs recomposes Appli with the new value.
 */
package be.beltavia.kitchenflow

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import be.beltavia.kitchenflow.ui.Appli
import be.beltavia.kitchenflow.ui.theme.KitchenFlowTheme

/**
 * L'activité de lancement. L'extra [EXTRA_MENU] (posé par la notification d'une minuterie) ouvre
 * la timeline de ce menu, à la création comme à la réception d'un nouvel intent.
 */
class MainActivity : ComponentActivity() {

    /** Le menu à ouvrir, tant qu'Appli ne l'a pas consommé. */
    private var menuDemande by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Une activité recréée a déjà traité l'extra de son intent.
        if (savedInstanceState == null) menuDemande = intent?.getStringExtra(EXTRA_MENU)
        setContent {
            // The callback sets the field back to null, so the same id is not acted on twice.
            KitchenFlowTheme { Appli(menuDemande) { menuDemande = null } }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // An intent without the extra leaves any pending request in place.
        intent.getStringExtra(EXTRA_MENU)?.let { menuDemande = it }
    }

    companion object {
        const val EXTRA_MENU = "be.beltavia.kitchenflow.extra.MENU"
    }
}
