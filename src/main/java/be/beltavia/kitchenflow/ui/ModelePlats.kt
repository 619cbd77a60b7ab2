package be.beltavia.kitchenflow.ui

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.amorcerSiVide
import be.beltavia.kitchenflow.persistance.PlatUtiliseException

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * L'état de l'écran « Plats ».
 *
 * La liste est lue dans le dépôt et triée (récent d'abord, puis par nom).
 */
class ModelePlats(application: Application) : AndroidViewModel(application) {
    /**
     * Construction fails with a ClassCastException unless the application is a
     * KitchenFlowApplication.
     */
    private val depot = (application as KitchenFlowApplication).depot

    var plats by mutableStateOf<List<Plat>>(emptyList())
        private set

    var erreur by mutableStateOf<String?>(null)
        private set

    /** Duplication ou suppression refusée, à expliquer à l'utilisateur. */
    var refus by mutableStateOf<String?>(null)
        internal set

    init {
        // Seeding must finish before the first read. If it throws, the list stays empty and only
        // the error is shown.
        viewModelScope.launch(Dispatchers.IO) {
            // Le modèle naît pendant une composition : ses états ne s'écrivent qu'une fois celle-ci publiée.
            withContext(Dispatchers.Main) {}
            try {
                depot.amorcerSiVide()
            } catch (e: Exception) {
                erreur = "Catalogue illisible : ${e.message}"
                return@launch
            }
            charger()
        }
    }

    /** Relit la liste des plats depuis le dépôt. */
    fun recharger() {
        viewModelScope.launch(Dispatchers.IO) { charger() }
    }

    private fun charger() {
        try {
            // Newest modification first, then by name. For equal dates, "Gratin" comes before
            // "Potage".
            plats = depot.plats().sortedWith(compareByDescending<Plat> { it.dateModification }.thenBy { it.nom })
            // A successful read clears any earlier read error.
            erreur = null
        } catch (e: Exception) {
            erreur = "Catalogue illisible : ${e.message}"
        }
    }

    /** Duplique ce plat puis recharge la liste. */
    fun dupliquer(plat: Plat) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                depot.dupliquerPlat(plat, Instant.now())
                charger()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { refus = "Duplication impossible : ${e.message}" }
            }
        }
    }

    /** Supprime ce plat, sauf s'il est encore utilisé par des menus (le dépôt refuse alors). */
    fun supprimer(plat: Plat, fait: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // `fait` runs only after both the deletion and the reload succeed, never after a
                // refusal.
                depot.supprimerPlat(plat.id)
                charger()
                withContext(Dispatchers.Main) { fait() }
            } catch (e: PlatUtiliseException) {
                withContext(Dispatchers.Main) {
                    refus = "« ${plat.nom} » est utilisé par : ${e.menus.joinToString(", ")}.\n" +
                        "Retirez-le de ces menus avant de le supprimer."
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { refus = "Suppression impossible : ${e.message}" }
            }
        }
    }

    /**
     * Called once the refusal has been shown, so the same message is not shown again.
     */
    fun effacerLeRefus() {
        refus = null
    }
}
