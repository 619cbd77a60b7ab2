package be.beltavia.kitchenflow.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.texteEchange
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sauvegarde partielle du catalogue : l'utilisateur coche les plats et menus
 * à exporter (tout est coché par défaut) et le fichier est écrit à l'URI donnée.
 */
class ModeleExport(application: Application) : AndroidViewModel(application) {
    private val depot = (application as KitchenFlowApplication).depot

    var plats by mutableStateOf<List<Plat>>(emptyList())
        private set
    var menus by mutableStateOf<List<Menu>>(emptyList())
        private set
    var erreur by mutableStateOf<String?>(null)
        internal set

    /** Identifiants des plats cochés pour l'export. */
    var platsCoches by mutableStateOf<Set<String>>(emptySet())
        private set
    var menusCoches by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Message de succès du dernier export ; null tant que rien n'a été exporté. */
    var exporte by mutableStateOf<String?>(null)
        internal set
    /** Message d'échec du dernier export ; null si aucun échec récent. */
    var echec by mutableStateOf<String?>(null)
        internal set

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Le modèle naît pendant une composition : ses états ne s'écrivent qu'une fois celle-ci publiée.
            withContext(Dispatchers.Main) {}
            try {
                // Newest modification first; dishes modified at the same moment are ordered by
                // name.
                plats = depot.plats().sortedWith(compareByDescending<Plat> { it.dateModification }.thenBy { it.nom })
                menus = depot.menus()
                // Par défaut : tout l'onglet est exporté.
                platsCoches = plats.map { it.id }.toSet()
                menusCoches = menus.map { it.id }.toSet()
            } catch (e: Exception) {
                // Only the loading error is reported; the lists stay empty, so nothing is checked
                // and nothing can be exported.
                withContext(Dispatchers.Main) { erreur = "Catalogue illisible : ${e.message}" }
            }
        }
    }

    /** Un plat est « par menu » s'il figure dans un menu coché. */
    fun porteParMenu(id: String): Boolean =
        menus.filter { it.id in menusCoches }.any { m -> m.plats.any { it.id == id } }

    fun basculerPlat(id: String, coche: Boolean) {
        platsCoches = if (coche) platsCoches + id else platsCoches - id
    }

    fun basculerMenu(id: String, coche: Boolean) {
        menusCoches = if (coche) menusCoches + id else menusCoches - id
    }

    fun toutCocherLesPlats(coche: Boolean) {
        platsCoches = if (coche) plats.map { it.id }.toSet() else emptySet()
    }

    fun toutCocherLesMenus(coche: Boolean) {
        menusCoches = if (coche) menus.map { it.id }.toSet() else emptySet()
    }

    /**
     * A checked menu alone is enough, and so is a dish pulled in by a checked menu even if that
     * dish is unchecked.
     */
    fun quelqueChoseACocher(): Boolean = platsDeLExport().isNotEmpty() || menusCoches.isNotEmpty()

    /** Remet à zéro le résultat du dernier export. */
    fun effacerLeResultat() {
        exporte = null
        echec = null
    }

    fun exporter(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val platsSous = platsDeLExport()
                val menusSous = menus.filter { it.id in menusCoches }
                val contenu = texteEchange(platsSous, menusSous)
                // Kotlin's toByteArray() writes the text as UTF-8.
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use {
                    it.write(contenu.toByteArray())
                } ?: throw IOException("flux d'ecriture indisponible")
                withContext(Dispatchers.Main) {
                    // The counts are those of what was written, whatever was checked since.
                    exporte = messageDeReussite(platsSous.size, menusSous.size)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { echec = "Export impossible : ${e.message}" }
            }
        }
    }

    /**
     * A dish is exported if it is checked or if it belongs to a checked menu, so unchecking a dish
     * inside a checked menu does not remove it.
     */
    internal fun platsDeLExport(): List<Plat> =
        plats.filter { it.id in platsCoches || porteParMenu(it.id) }

    /**
     * For example, (3, 1) gives "3 plats et 1 menu exportés." and (1, 0) gives "1 plat exporté.".
     */
    internal fun messageDeReussite(nbPlats: Int, nbMenus: Int): String {
        val morceaux = buildList {
            if (nbPlats > 0) add("$nbPlats plat${pluriel(nbPlats)}")
            if (nbMenus > 0) add("$nbMenus menu${pluriel(nbMenus)}")
        }
        return morceaux.joinToString(" et ") + " exporté${if (nbPlats + nbMenus > 1) "s" else ""}."
    }

    private fun pluriel(n: Int) = if (n > 1) "s" else ""
}
