package be.beltavia.kitchenflow

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Room refuse le fil principal : les lectures des tests passent par Dispatchers.IO. */
fun <T> horsDuFil(bloc: () -> T): T = runBlocking(Dispatchers.IO) { bloc() }

/** Le dépôt Room de l'application, tel que l'appli l'ouvre. */
val depotDeLAppli: DepotKitchenFlow
    get() = ApplicationProvider.getApplicationContext<KitchenFlowApplication>().depot

/** Attend qu'un texte paraisse (le travail sur Dispatchers.IO n'est pas attendu par la règle). */
fun ComposeTestRule.attendreLeTexte(texte: String, substring: Boolean = false) = try {
    waitUntil(10_000) { onAllNodesWithText(texte, substring = substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("« $texte » absent ; à l'écran : ${textes()}", e)
}

/**
 * AndroidViewModelFactory garde en statique la première Application qu'on lui donne, et
 * Robolectric en crée une par test : l'oublier avant chaque test rend aux modèles celle du test.
 */
class FabriqueDeModelesNeuve : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

/** Tous les textes affichés, pour le diagnostic d'un test. */
fun ComposeTestRule.textes(): List<String> =
    onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.orEmpty() }
        .map { it.text }
