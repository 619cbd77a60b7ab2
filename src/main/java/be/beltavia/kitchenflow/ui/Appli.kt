/*
 * Builds the app's Compose navigation graph and the two-tab home screen it starts on. Appli owns
 * one NavHostController; the home route hosts CoqueOnglets, whose callbacks turn user actions into
 * route strings that must match the patterns declared in the NavHost. The editor and timeline
 * routes read their argument once from the current back stack entry, and every screen gets a
 * retour that pops the stack. A menu id passed in from outside is opened through a keyed
 * LaunchedEffect and then reported as consumed. The overflow menu and the about dialog open web
 * addresses through ouvrirDansLeNavigateur, which shows a toast when no app can handle the link.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * Entry composable. When menuDemande is non-null it is a menu id to open straight in the timeline;
 * menuConsomme is called right after navigating so the holder of that value can reset it.
 */
@Composable
fun Appli(menuDemande: String? = null, menuConsomme: () -> Unit = {}) {
    val navController = rememberNavController()

    // Navige vers le menu demande, puis le signale comme consomme.
    LaunchedEffect(menuDemande) {
        // A null request does nothing. Because the effect is keyed on the value, it reruns only
        // when the value changes. Asking again for the same id while it is still set therefore
        // does not navigate a second time.
        menuDemande?.let {
            // launchSingleTop keeps a second timeline entry from being pushed when a timeline
            // destination is already on top of the stack.
            navController.navigate("timeline/$it") { launchSingleTop = true }
            menuConsomme()
        }
    }

    // Routes are plain strings, so every string built in the callbacks below must fit one of these
    // patterns, or navigate throws.
    NavHost(navController = navController, startDestination = "accueil") {
        composable("accueil") {
            // Optional ids go through orEmpty, so null becomes an empty query value. For example,
            // onEditerPlat(null) builds "editer-plat?id=", the route reads id as "", and
            // editerPlatContenu turns that back into null.
            CoqueOnglets(
                onEditerPlat = { id -> navController.navigate("editer-plat?id=${id.orEmpty()}") },
                onEditerMenu = { id -> navController.navigate("editer-menu?id=${id.orEmpty()}") },
                onCuisiner = { id -> navController.navigate("timeline/$id") },
                onExporter = { navController.navigate("exporter") },
                onImporter = { navController.navigate("importer") },
            )
        }
        composable("exporter") { exporterContenu(navController) }
        composable("importer") { importerContenu(navController) }
        composable(
            route = "editer-plat?id={id}",
            arguments = listOf(navArgument("id") {
                type = NavType.StringType
                // The empty default also covers a navigation that omits the id query entirely, and
                // it yields the same new-item case.
                defaultValue = ""
            })
        ) { editerPlatContenu(navController) }
        composable(
            route = "editer-menu?id={id}",
            arguments = listOf(navArgument("id") {
                type = NavType.StringType
                defaultValue = ""
            })
        ) { editerMenuContenu(navController) }
        // menuId is a required path segment with no default, so a timeline is only reached with
        // some id in the path.
        composable(
            route = "timeline/{menuId}",
            arguments = listOf(navArgument("menuId") { type = NavType.StringType })
        ) { timelineContenu(navController) }
    }
}

/** L'argument [nom] de la route affichée, "" s'il manque. */
@Composable
private fun argumentDeLaRoute(navController: NavHostController, nom: String): String =
    // L'entrée courante à la première composition est celle de cette route.
    remember { navController.currentBackStackEntry?.arguments?.getString(nom) }.orEmpty()

@Composable
private fun exporterContenu(navController: NavHostController) {
    // Popping returns to whichever entry opened this screen, normally the home route.
    EcranExport(retour = { navController.popBackStack() })
}

@Composable
private fun importerContenu(navController: NavHostController) {
    EcranImport(retour = { navController.popBackStack() })
}

/** Un id vide est un nouveau plat. */
@Composable
private fun editerPlatContenu(navController: NavHostController) {
    val id = argumentDeLaRoute(navController, "id")
    EcranEditionPlat(identifiant = id.ifEmpty { null }, retour = { navController.popBackStack() })
}

/** Un id vide est un nouveau menu. */
@Composable
private fun editerMenuContenu(navController: NavHostController) {
    val id = argumentDeLaRoute(navController, "id")
    EcranEditionMenu(id = id.ifEmpty { null }, retour = { navController.popBackStack() })
}

@Composable
private fun timelineContenu(navController: NavHostController) {
    // The timeline gets the raw menuId string; argumentDeLaRoute returns "" only if the argument
    // is absent.
    EcranTimeline(argumentDeLaRoute(navController, "menuId"), retour = { navController.popBackStack() })
}

/** Les onglets, un bouton segmenté chacun. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ongletsSegments(
    titres: List<String>,
    selection: Int,
    onChange: (Int) -> Unit,
) {
    // The index serves both to test the selection and as the value sent to onChange.
    // itemShape(index, count) gives the first and last buttons their rounded outer edges; with two
    // titles, index 0 is the left end and index 1 the right end.
    titres.forEachIndexed { index, titre ->
        SegmentedButton(
            selected = index == selection,
            onClick = { onChange(index) },
            shape = SegmentedButtonDefaults.itemShape(index, titres.size),
        ) { Text(titre) }
    }
}

/** Les entrées du menu ⋮ ; chacune referme le menu avant d'agir. */
@Composable
private fun menuDropdown(
    onExporter: () -> Unit,
    onImporter: () -> Unit,
    contexte: android.content.Context,
    fermer: () -> Unit,
    aPropos: () -> Unit,
) {
    DropdownMenuItem(text = { Text("Exporter") }, onClick = { fermer(); onExporter() })
    DropdownMenuItem(text = { Text("Importer") }, onClick = { fermer(); onImporter() })
    // Separates the in-app actions above from the external links below.
    HorizontalDivider()
    // Each label–address pair becomes one entry. Clicking it closes the menu, then hands the
    // address to the browser through the context captured in CoqueOnglets.
    listOf(
        "Site" to ADRESSE_SITE,
        "Guide" to ADRESSE_GUIDE,
        "Confidentialité" to ADRESSE_CONFIDENTIALITE,
        "Soutenir" to ADRESSE_SOUTIEN,
    ).forEach { (libelle, adresse) ->
        DropdownMenuItem(text = { Text(libelle) }, onClick = { fermer(); ouvrirDansLeNavigateur(contexte, adresse) })
    }
    HorizontalDivider()
    // aPropos only sets a flag in CoqueOnglets; the dialog itself is drawn outside the Scaffold.
    DropdownMenuItem(text = { Text("À propos") }, onClick = { fermer(); aPropos() })
}

/**
 * Home shell. The selected tab index drives the large subtitle, which create action the floating
 * button triggers, and which list fills the body. The top bar also holds the overflow menu and
 * opens the about dialog.
 */
@Composable
private fun CoqueOnglets(
    onEditerPlat: (String?) -> Unit,
    onEditerMenu: (String?) -> Unit,
    onCuisiner: (String?) -> Unit,
    onExporter: () -> Unit,
    onImporter: () -> Unit,
) {
    val titres = listOf("Plats", "Menus")
    // rememberSaveable keeps the chosen tab across configuration changes and state restoration.
    // Index 0 is Plats and 1 is Menus.
    var onglet by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember means the open about dialog does not survive a configuration change.
    var aProposOuvert by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            Column(
                // padding sous la barre d'etat
                modifier = Modifier.statusBarsPadding(),
            ) {
                // Ligne : titre + onglets + menu "..." (importer / exporter)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title only the width left after the segments and menu
                    // button, so a long title is ellipsized instead of pushing them off the row.
                    Text(
                        text = "KitchenFlow",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    SingleChoiceSegmentedButtonRow {
                        ongletsSegments(titres, onglet) { onglet = it }
                    }

                    // The open state lives inside the top bar row. The context is read here
                    // because LocalContext can only be read during composition, not inside the
                    // click lambdas that later use it.
                    var menuOuvert by remember { mutableStateOf(false) }
                    val contexte = LocalContext.current
                    // The Box anchors the dropdown to the icon button's position.
                    Box {
                        IconButton(onClick = { menuOuvert = true }) {
                            Text("⋮", style = MaterialTheme.typography.titleLarge)
                        }
                        DropdownMenu(
                            expanded = menuOuvert,
                            onDismissRequest = { menuOuvert = false },
                        ) {
                            // The trailing lambda is the aPropos action; the explicit lambda
                            // before it is fermer.
                            menuDropdown(onExporter, onImporter, contexte, { menuOuvert = false }) { aProposOuvert = true }
                        }
                    }
                }

                // Deuxieme ligne : nom de l'onglet, plus grand
                Text(
                    text = titres[onglet],
                    style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 8.dp),
                )
            }
        },
        floatingActionButton = {
            if (onglet == 0) {
                // A null id means creating a new plat; it becomes the empty-id edit route.
                FloatingActionButton(onClick = { onEditerPlat(null) }) { Text("+") }
            } else {
                // On the Menus tab the same button creates a new menu instead.
                FloatingActionButton(onClick = { onEditerMenu(null) }) { Text("+") }
            }
        },
    ) { marge ->
        val modifier = Modifier
            .padding(marge)
            .fillMaxSize()
        // The modifier applies the Scaffold's inner padding so the list starts below the two-line
        // top bar.
        if (onglet == 0) {
            // Only the plat editor callback is needed on this tab.
            EcranPlats(onEditerPlat, modifier)
        } else {
            // The Menus list can either edit a menu or start cooking it in the timeline.
            EcranMenus(onEditerMenu, onCuisiner, modifier)
        }
    }

    // Shown while the flag is true; both an outside dismissal and the Fermer button reset it
    // through the same lambda.
    if (aProposOuvert) {
        APropos(fermer = { aProposOuvert = false })
    }
}

@Composable
private fun APropos(fermer: () -> Unit) {
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = { TextButton(onClick = fermer) { Text("Fermer") } },
        title = { Text("KitchenFlow") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "La mise en place rendue simple.\n" +
                        "Créez vos plats (livre de cuisine) et composez vos menus : " +
                        "la préparation s'affiche en timeline, avec un minuteur par étape.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text("Licence MIT — © Alex Martin", style = MaterialTheme.typography.bodyMedium)
                // The version is looked up from the package manager each time the dialog composes.
                Text("Version ${versionDeLApplication(LocalContext.current)}", style = MaterialTheme.typography.bodyMedium)
                Text(libelleDeLaSourceInstallation(sourceInstallation(LocalContext.current)), style = MaterialTheme.typography.bodyMedium)
                Text("Code source :", style = MaterialTheme.typography.bodyMedium)
                LienDeLAdresse("https://depot.example/kitchenflow")
                Text("Version web (PWA) :", style = MaterialTheme.typography.bodyMedium)
                LienDeLAdresse("https://kitchenflow.example")
            }
        },
    )
}

/** Bouton qui ouvre un lien dans le navigateur du telephone. */
@Composable
private fun LienDeLAdresse(adresse: String, libelle: String = adresse) {
    // The context is captured during composition for use in the click handler.
    val contexte = LocalContext.current
    TextButton(onClick = { ouvrirDansLeNavigateur(contexte, adresse) }) {
        Text(libelle, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Opens the address with an ACTION_VIEW intent on the parsed URI.
 */
private fun ouvrirDansLeNavigateur(contexte: android.content.Context, adresse: String) {
    try {
        contexte.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(adresse))
        )
    } catch (e: android.content.ActivityNotFoundException) {
        // startActivity throws ActivityNotFoundException when no installed app handles the URI;
        // the long toast names the address instead of letting the app crash.
        android.widget.Toast.makeText(contexte, "Aucun navigateur pour ouvrir : $adresse", android.widget.Toast.LENGTH_LONG).show()
    }
}

/**
 * Reads this app's own package info. A null versionName and any exception both fall back to the
 * same "inconnue" label, so the dialog always has text to show.
 */
private fun versionDeLApplication(contexte: android.content.Context): String = try {
    val info = contexte.packageManager.getPackageInfo(contexte.packageName, 0)
    info.versionName ?: "inconnue"
} catch (e: Exception) { "inconnue" }
