/*
 * Shared helpers for the Robolectric Compose tests. Repository and SQL access run inside horsDuFil
 * so Room is never called on the main thread. attendreLeTexte polls the semantics tree for work
 * that the rule's idling does not track, and on timeout reports every visible text through textes.
 * FabriqueDeModelesNeuve has to run before the activity rule. ouvrirDuMenu, repondre and
 * ouvrirLaCuisson script common navigation and answer document requests the way the system would.
 */
package be.beltavia.kitchenflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.robolectric.Shadows.shadowOf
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

/** Une instruction SQL sur la base Room de l'application (une panne simulée, par exemple). */
fun sqlDeLAppli(sql: String) = horsDuFil {
    // Goes through the open helper of the app's own database, so a statement such as a trigger
    // affects the same database the repository uses.
    ApplicationProvider.getApplicationContext<KitchenFlowApplication>().base.openHelper.writableDatabase.execSQL(sql)
}

/** Attend qu'un texte paraisse (le travail sur Dispatchers.IO n'est pas attendu par la règle). */
fun ComposeTestRule.attendreLeTexte(texte: String, substring: Boolean = false) = try {
    // Polls for up to 10 seconds; a missing text yields an empty node list rather than an error,
    // so the wait ends only when a node appears.
    waitUntil(10_000) { onAllNodesWithText(texte, substring = substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    // Turns the timeout into an assertion failure whose message lists what was on screen.
    throw AssertionError("« $texte » absent ; à l'écran : ${textes()}", e)
}

/**
 * AndroidViewModelFactory garde en statique la première Application qu'on lui donne, et
 * Robolectric en crée une par test : l'oublier avant chaque test rend aux modèles celle du test.
 */
class FabriqueDeModelesNeuve : ExternalResource() {
    override fun before() {
        // Sets the private static _instance to null by reflection, so this depends on that field
        // name in the lifecycle library.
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

/** Ouvre une entrée du menu ⋮ de l'accueil, une fois les plats affichés. */
fun AndroidComposeTestRule<*, MainActivity>.ouvrirDuMenu(entree: String) {
    // A seeded dish on screen means home has loaded before the overflow button is used.
    attendreLeTexte("Quiche lorraine")
    onNodeWithText("⋮").performClick()
    onNodeWithText(entree).performClick()
}

/** Le document que l'utilisateur choisit, rendu comme Android à la demande en cours. */
fun AndroidComposeTestRule<*, MainActivity>.repondre(uri: Uri): Intent {
    // Takes the latest activity started for a result, which is the document request the previous
    // click launched; a request must be pending.
    val demande = shadowOf(activity).nextStartedActivityForResult
    // Delivers RESULT_OK with the chosen Uri as the intent data, as the system picker would.
    shadowOf(activity).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(uri))
    // Returned so callers can check which kind of request was answered.
    return demande.intent
}

/** Ouvre la cuisson du menu de démonstration depuis l'onglet Menus. */
fun AndroidComposeTestRule<*, MainActivity>.ouvrirLaCuisson() {
    attendreLeTexte("Quiche lorraine")
    onNodeWithText("Menus").performClick()
    attendreLeTexte("Voir la cuisson")
    onNodeWithText("Voir la cuisson").performClick()
    // The play button is the sign that the cooking screen is ready.
    attendreLeTexte("▶ Jouer")
}

/** Touche le [rang]-ième nœud qui porte ce texte. */
fun ComposeTestRule.cliquer(texte: String, rang: Int = 0) = onAllNodesWithText(texte)[rang].performClick()
