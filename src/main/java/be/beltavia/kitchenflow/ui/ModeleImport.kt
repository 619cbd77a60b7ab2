package be.beltavia.kitchenflow.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import be.beltavia.kitchenflow.persistance.FormatFichierInvalideException
import be.beltavia.kitchenflow.persistance.PlanImport
import be.beltavia.kitchenflow.persistance.SituationPlat
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * État de l'écran d'import : le fichier est lu, confronté au dépôt courant
 * (via [PlanImport]), puis l'utilisateur coche les plats et menus à importer.
 *
 * La lecture part sur [viewModelScope] et n'occupe jamais le fil de
 * l'interface. Chaque changement de case sur les plats décoche au passage
 * les menus qui ne sont plus réalisables avec la sélection.
 */
class ModeleImport(application: Application) : AndroidViewModel(application) {

    /**
     * Assumes the application is a KitchenFlowApplication; any other type fails with
     * ClassCastException when the model is created.
     */
    private val depot: DepotKitchenFlow = (application as KitchenFlowApplication).depot

    /** Le plan calculé à la lecture du fichier. */
    var plan by mutableStateOf<PlanImport?>(null)
        private set

    /** Raison de l'échec, si la lecture ou l'import a cassé. */
    var erreur by mutableStateOf<String?>(null)
        private set

    /** Identifiants des plats cochés pour l'import. */
    var platsCoches by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Identifiants des menus cochés pour l'import. */
    var menusCoches by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Le compte rendu de l'importation, une fois faite. */
    var resultat by mutableStateOf<String?>(null)
        private set

    /** Lit le fichier choisi et calcule le plan d'import. */
    fun lire(uri: Uri) {
        // The content resolver read and plan computation run on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val contenu = getApplication<Application>().contentResolver
                    .openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: throw IOException("flux de lecture indisponible")
                val ouvert = PlanImport.de(contenu, depot)
                // Par défaut, tous les plats non refusés partent cochés.
                val cochesParDefaut = ouvert.plats
                    .filter { it.situation != SituationPlat.REFUSE }
                    .map { it.plat.id }
                    .toSet()
                // Et les menus réalisables avec ces plats-là.
                val menusParDefaut = ouvert.menus
                    .filter { m -> ouvert.menuPossible(m, cochesParDefaut) }
                    .map { it.menu.id }
                    .toSet()
                // All four values are published together on the main thread, so the screen never
                // shows a new plan with the previous selections.
                withContext(Dispatchers.Main) {
                    plan = ouvert
                    platsCoches = cochesParDefaut
                    menusCoches = menusParDefaut
                    erreur = null
                }
            } catch (e: FormatFichierInvalideException) {
                withContext(Dispatchers.Main) { erreur = "Fichier illisible : ${e.message}" }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { erreur = "Lecture impossible : ${e.message}" }
            }
        }
    }

    /**
     * Coche ou décoche un plat. Les menus cochés qui ne sont plus
     * réalisables avec la nouvelle sélection sont décochés.
     */
    fun basculerPlat(id: String, coche: Boolean) {
        // Before a file has been read there is no plan, so the toggle is ignored.
        val p = plan ?: return
        platsCoches = if (coche) platsCoches + id else platsCoches - id
        // Filtered against the updated plate selection. A checked menu id not found in the plan is
        // dropped.
        menusCoches = menusCoches
            .filter { menuId ->
                val m = p.menus.firstOrNull { it.menu.id == menuId }
                m != null && p.menuPossible(m, platsCoches)
            }
            .toSet()
    }

    /**
     * Checking a menu here does not test whether the selected plates can serve it.
     */
    fun basculerMenu(id: String, coche: Boolean) {
        menusCoches = if (coche) menusCoches + id else menusCoches - id
    }

    /** Coche ou décoche tous les plats non refusés ; les menus devenus impossibles sont décochés. */
    fun toutCocherLesPlats(coche: Boolean) {
        val p = plan ?: return
        platsCoches = if (coche) {
            // Refused plates stay unchecked even when everything is checked.
            p.plats.filter { it.situation != SituationPlat.REFUSE }.map { it.plat.id }.toSet()
        } else {
            emptySet()
        }
        menusCoches = menusCoches
            .filter { menuId ->
                val m = p.menus.firstOrNull { it.menu.id == menuId }
                m != null && p.menuPossible(m, platsCoches)
            }
            .toSet()
    }

    /** Ne coche que les menus que la sélection de plats peut servir. */
    fun toutCocherLesMenus(coche: Boolean) {
        val p = plan ?: return
        menusCoches =
            if (coche) p.menus.filter { p.menuPossible(it, platsCoches) }.map { it.menu.id }.toSet() else emptySet()
    }

    fun quelqueChoseACocher(): Boolean = platsCoches.isNotEmpty() || menusCoches.isNotEmpty()

    /** Applique au dépôt les plats et menus cochés. */
    fun appliquer() {
        val p = plan ?: return
        // Snapshot the selections before launching, so checks changed while the import runs affect
        // neither what is applied nor the counts reported.
        val choixPlats = platsCoches
        val choixMenus = menusCoches
        viewModelScope.launch(Dispatchers.IO) {
            try {
                p.appliquer(choixPlats, choixMenus, depot)
                // Name duplicates are counted as additions, not replacements.
                val ajoutes = p.plats.count {
                    it.plat.id in choixPlats &&
                        (it.situation == SituationPlat.AJOUT || it.situation == SituationPlat.DOUBLON_DE_NOM)
                }
                val remplaces = p.plats.count {
                    it.plat.id in choixPlats && it.situation == SituationPlat.REMPLACEMENT
                }
                // Le plan est conservé : seul le compte rendu est publié.
                withContext(Dispatchers.Main) {
                    resultat = messageDeReussite(ajoutes, remplaces, choixMenus.size)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    erreur = "Import impossible : ${e.message}"
                }
            }
        }
    }

    /** Ferme le compte rendu, sans effacer les cases. */
    fun effacerLeResultat() {
        resultat = null
    }

    fun effacerLErreur() {
        erreur = null
    }

    /** Résumé des plats ajoutés, des plats remplacés et des menus importés. */
    private fun messageDeReussite(ajoutes: Int, remplaces: Int, menus: Int): String {
        val morceaux = buildList {
            if (ajoutes > 0) add("$ajoutes plat${pluriel(ajoutes)} ajouté${pluriel(ajoutes)}")
            if (remplaces > 0) add("$remplaces plat${pluriel(remplaces)} remplacé${pluriel(remplaces)}")
            if (menus > 0) add("$menus menu${pluriel(menus)} importé${pluriel(menus)}")
        }
        // For example, 2 added, 1 replaced and 0 menus give "2 plats ajoutés, 1 plat remplacé."
        return if (morceaux.isEmpty()) "Rien n'a été importé." else morceaux.joinToString(", ") + "."
    }

    /**
     * Zero and one both give the singular, but zero counts never reach the message.
     */
    private fun pluriel(n: Int) = if (n > 1) "s" else ""
}
