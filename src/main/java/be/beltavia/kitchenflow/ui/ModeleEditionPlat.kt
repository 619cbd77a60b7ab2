package be.beltavia.kitchenflow.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.Parametres
import be.beltavia.kitchenflow.session.EditeurPlat
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brouillon du formulaire de plat, adossé à la session d'édition [EditeurPlat].
 *
 * Les réglages (tolérance de retard par défaut) sont relus depuis le DataStore
 * avant d'afficher le formulaire.
 */
class ModeleEditionPlat(
    application: Application,
    /** Id du plat à modifier, ou null pour en créer un nouveau. */
    private val id: String?,
) : AndroidViewModel(application) {

    private val depot = (application as KitchenFlowApplication).depot

    private val depotParametres = (application as KitchenFlowApplication).depotParametres

    /** Plat d'origine (null en mode création) — pour la détection des modifications. */
    var original: Plat? by mutableStateOf(null)
        private set

    /**
     * L'édition en cours ; Compose recompose sur le miroir [etapes]/[message].
     */
    private var editeur: EditeurPlat = EditeurPlat()

    var nom by mutableStateOf("")
        private set
    var description by mutableStateOf("")
        private set

    var etapes: List<Etape> by mutableStateOf(emptyList())
        private set

    var message: String? by mutableStateOf(null)
        private set

    /** Tolérance de retard par défaut, lue dans les réglages. */
    var toleranceParDefaut: Duration by mutableStateOf(Parametres.TOLERANCE_RETARD_DEFAUT)
        private set

    /** Vrai une fois le formulaire correctement initialisé depuis le dépôt. */
    var pret: Boolean by mutableStateOf(false)
        private set

    /** Message d'erreur (initialisation ou enregistrement), ou null. */
    var erreur: String? by mutableStateOf(null)
        private set

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Le modèle naît pendant une composition : ses états ne s'écrivent qu'une fois celle-ci publiée.
            withContext(Dispatchers.Main) {}
            try {
                // Tolérance par défaut lue dans les réglages.
                toleranceParDefaut = depotParametres.assurerLesReglages().toleranceRetardDefaut
                val plat = id?.let { depot.plat(it) }
                // A missing plat throws here, so the catch sets erreur and pret stays false. The
                // form never becomes ready for an unknown id.
                require(id == null || plat != null) { "plat '$id' inconnu" }
                publier(EditeurPlat(plat), plat)
                // Set only after publier has installed both the editor and original, so
                // aDesModifications never compares a half-loaded state.
                pret = true
                erreur = null
            } catch (e: Exception) {
                // Plat illisible / introuvable : on signale l'erreur au lieu de planter.
                erreur = "Plat illisible : ${e.message}"
            }
        }
    }

    /** @see EditeurPlat.aDesModifications */
    val aDesModifications: Boolean get() = pret && editeur.aDesModifications(original)

    /** Installe [brouillon] comme session courante et l'expose à l'interface. */
    private fun publier(brouillon: EditeurPlat, enregistre: Plat?) {
        editeur = brouillon
        original = enregistre
        nom = brouillon.nom
        // A null description is shown as an empty field.
        description = brouillon.description ?: ""
        etapes = brouillon.etapes
        message = brouillon.validation()
    }

    /** Rafraîchit le miroir observé après une commande sur la session. */
    private fun republier() {
        etapes = editeur.etapes
        message = editeur.validation()
    }

    fun changerNom(valeur: String) {
        nom = valeur
        // The field mirror drives Compose, while the editor copy is what gets validated and saved.
        // Both must change together.
        editeur.nom = valeur
        message = editeur.validation()
    }

    fun changerDescription(valeur: String) {
        description = valeur
        editeur.description = valeur
    }

    /**
     * Each command mutates the editor's list, which Compose does not observe, so republier must
     * follow it.
     */
    fun inserer(position: Int, etape: Etape) { editeur.inserer(position, etape); republier() }
    fun remplacer(index: Int, etape: Etape) { editeur.remplacer(index, etape); republier() }
    fun retirer(index: Int) { editeur.retirer(index); republier() }
    fun monter(index: Int) { editeur.monter(index); republier() }
    fun descendre(index: Int) { editeur.descendre(index); republier() }

    /** Persiste (création ou modification) puis appelle [puis]. */
    fun enregistrer(puis: () -> Unit) {
        // A non-null validation message blocks saving, and puis is not called.
        if (message != null) return
        // Captured before launching, so creation versus modification follows the state at the
        // moment of the call.
        val existant = original
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val maintenant = Instant.now()
                val enregistre = if (existant == null) {
                    // Name and description are trimmed, and a blank description is stored as null.
                    depot.creerPlat(
                        nom = editeur.nom.trim(),
                        etapes = editeur.etapesPourLeDomaine(),
                        maintenant = maintenant,
                        description = editeur.description?.trim()?.takeIf { it.isNotBlank() },
                        transitionService = editeur.transitionService,
                    )
                } else {
                    depot.modifierPlat(editeur.plat(existant), maintenant)
                }
                withContext(Dispatchers.Main) {
                    // Resetting original to the saved plat makes aDesModifications false before
                    // puis runs.
                    original = enregistre
                    puis()
                }
            } catch (e: Exception) {
                // On failure, original is kept and puis is not called.
                withContext(Dispatchers.Main) { erreur = "Enregistrement impossible : ${e.message}" }
            }
        }
    }
}
