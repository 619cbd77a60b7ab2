package be.beltavia.kitchenflow.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * État et enregistrement de l'édition d'un menu.
 */
class ModeleEditionMenu(application: Application, id: String?) : AndroidViewModel(application) {

    /**
     * This cast throws ClassCastException unless the application class is KitchenFlowApplication.
     */
    private val depot: DepotKitchenFlow = (application as KitchenFlowApplication).depot

    var original by mutableStateOf<Menu?>(null)
        private set
    var nom by mutableStateOf("")
    var choisis by mutableStateOf<Set<String>>(emptySet())
        private set
    var catalogue by mutableStateOf<List<Plat>>(emptyList())
        private set
    var erreur by mutableStateOf<String?>(null)
        private set

    /** Vrai une fois le menu et le catalogue lus, et tant qu'aucun enregistrement n'est en cours. */
    var pret by mutableStateOf(false)
        private set

    init {
        // A null id means a new menu. If no menu is stored for the id, original stays null, and
        // saving then creates a new menu.
        viewModelScope.launch(Dispatchers.IO) {
            // Le modèle naît pendant une composition : ses états ne s'écrivent qu'une fois celle-ci publiée.
            withContext(Dispatchers.Main) {}
            try {
                if (id != null) {
                    val existant = depot.menu(id)
                    original = existant
                    nom = existant?.nom.orEmpty()
                    choisis = existant?.plats?.map { it.id }?.toSet().orEmpty()
                }
                catalogue = depot.plats()
                erreur = null
                pret = true
            } catch (e: Exception) {
                erreur = "Lecture impossible : ${e.message}"
            }
        }
    }

    fun basculer(platId: String) {
        choisis = if (choisis.contains(platId)) choisis - platId else choisis + platId
    }

    val message: String?
        get() = messageDeValidation(nom, choisis.size)

    /**
     * Nothing happens while validation fails, before loading or while a save runs. puis runs on
     * the main thread only after the save returns; an exception in the save skips it and is shown.
     */
    fun enregistrer(puis: () -> Unit) {
        if (message != null || !pret) return
        pret = false
        // Selected ids that are missing from the catalogue are dropped from the saved menu.
        val platsChoisis = catalogue.filter { it.id in choisis }
        // original is captured before launching, so the coroutine uses the value it had at call
        // time.
        val existant = original
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val date = Instant.now()
                if (existant == null) {
                    depot.enregistrerMenu(Menu.nouveau(nom.trim(), platsChoisis, date))
                } else {
                    val modifie = menuModifie(existant, nom.trim(), platsChoisis)
                    depot.modifierMenu(modifie, date)
                }
                withContext(Dispatchers.Main) { puis() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    erreur = "Enregistrement impossible : ${e.message}"
                    pret = true
                }
            }
        }
    }
}
