package be.beltavia.kitchenflow.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Catalogue des menus : liste triée et suppression.
 */
class ModeleMenus(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException unless the application is a KitchenFlowApplication.
     */
    private val depot: DepotKitchenFlow = (application as KitchenFlowApplication).depot

    var menus: List<Menu> by mutableStateOf(emptyList())
        private set

    var erreur: String? by mutableStateOf(null)
        private set

    init {
        recharger()
    }

    fun recharger() {
        viewModelScope.launch(Dispatchers.IO) {
            // Le modèle naît pendant une composition : ses états ne s'écrivent qu'une fois celle-ci publiée.
            withContext(Dispatchers.Main) {}
            try {
                menus = depot.menus()
                    .sortedWith(compareByDescending<Menu> { it.dateModification ?: it.dateCreation }.thenBy { it.nom })
                erreur = null
            } catch (e: Exception) {
                // On failure the previous list stays shown.
                erreur = "Menus illisibles : ${e.message}"
            }
        }
    }

    /** Supprime un menu puis recharge la liste ; [puis] s’exécute sur le fil UI après la suppression. */
    fun supprimer(menu: Menu, puis: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // If this throws, neither the reload nor puis() runs: the failure is shown instead.
                depot.supprimerMenu(menu.id)
                // recharger() starts its own coroutine, so puis() may run before the new list is
                // loaded.
                recharger()
                withContext(Dispatchers.Main) { puis() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { erreur = "Suppression impossible : ${e.message}" }
            }
        }
    }
}
