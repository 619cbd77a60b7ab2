package be.beltavia.kitchenflow.ui

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import be.beltavia.kitchenflow.Format.dateEnTexte
import be.beltavia.kitchenflow.Format.platsEnTexte
import be.beltavia.kitchenflow.domain.etapesEnTexte
import be.beltavia.kitchenflow.persistance.LignePlat
import be.beltavia.kitchenflow.persistance.PlanImport
import be.beltavia.kitchenflow.persistance.SituationPlat

private const val AUTORITE_STOCKAGE_EXTERNE = "com.android.externalstorage.documents"

/**
 * Les types MIME proposés au sélecteur de fichier.
 */
private val FILTRES_DE_LECTURE = arrayOf(
    "application/json",
    "application/octet-stream",
    "text/plain",
)

/**
 * Ouvre un document d'un des types donnés (voir [FILTRES_DE_LECTURE]), en partant du stockage
 * partagé ; rend son Uri, ou null si l'utilisateur annule.
 */
private class ContratOuvertureJson : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildRootUri(AUTORITE_STOCKAGE_EXTERNE, "primary"))
}

/**
 * Écran d'import d'un échange KitchenFlow : le fichier se choisit à
 * l'ouverture de l'écran, puis on coche les plats et menus à importer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranImport(
    retour: () -> Unit,
    modele: ModeleImport = viewModel(),
) {
    // The launcher has to be registered on every composition, before any launch. Both the
    // automatic opening and the two buttons go through this one launcher, so every choice ends up
    // in modele.lire.
    val lecteur = rememberLauncherForActivityResult(
        ContratOuvertureJson(),
    ) { uri ->
        // Une annulation renvoie null : on reste sur l'écran, qui repropose.
        if (uri != null) modele.lire(uri)
    }

    // Ouvrir le sélecteur une seule fois, à l'entrée dans l'écran ; le
    // drapeau, sauvegardé, survit à une rotation.
    var dejaPropose by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!dejaPropose) {
            // The flag is set before the launch. If the activity is recreated while the picker is
            // still open, the restored flag keeps the effect from opening a second picker.
            dejaPropose = true
            lecteur.launch(FILTRES_DE_LECTURE)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Importer") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        // "Retour" is the icon's content description, which screen readers
                        // announce.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
                    }
                },
            )
        },
    ) { marge ->
        val plan = modele.plan

        when {
            // The error is checked before the plan, so it replaces the list even when a plan from
            // an earlier file is still loaded.
            modele.erreur != null -> ColonneDErreur(modele, marge, lecteur)

            // Pas encore de fichier : un texte et un bouton pour ouvrir le
            // sélecteur.
            plan == null -> {
                Box(
                    Modifier.padding(marge).fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Aucun fichier choisi. Un échange KitchenFlow " +
                                "est un fichier .json, exporté depuis cette " +
                                "application ou depuis la version PC.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                        Button(
                            onClick = { lecteur.launch(FILTRES_DE_LECTURE) },
                            modifier = Modifier.padding(16.dp),
                        ) {
                            Text("Ouvrir un fichier…")
                        }
                    }
                }
            }

            else -> Column(Modifier.padding(marge).fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                ) {
                    // L'entête des plats : la case « Tout cocher », sur les
                    // plats qui ne sont pas refusés.
                    item {
                        // Refused plats are left out, so the header state only covers plats that
                        // can actually be checked.
                        SectionACocher(
                            titre = "Plats du fichier",
                            coches = plan.plats
                                .filter { it.situation != SituationPlat.REFUSE }
                                .map { it.plat.id in modele.platsCoches },
                            onTout = { tout -> modele.toutCocherLesPlats(tout) },
                        )
                    }

                    // Les plats du fichier, un élément par ligne.
                    items(
                        items = plan.plats,
                        // Clé stable : l'id du plat.
                        key = { it.plat.id },
                    ) { ligne ->
                        LigneDuPlan(modele, plan, ligne)
                    }

                    // Puis, dans la même liste, les menus du fichier ; la case
                    // « Tout cocher » porte sur les menus possibles.
                    item {
                        // Whether a menu is possible depends on modele.platsCoches, so this count
                        // changes when a plat is unchecked. Reading the state here makes the
                        // header recompose with it.
                        SectionACocher(
                            titre = "Menus du fichier",
                            coches = plan.menus
                                .filter { plan.menuPossible(it, modele.platsCoches) }
                                .map { it.menu.id in modele.menusCoches },
                            onTout = { tout -> modele.toutCocherLesMenus(tout) },
                        )
                    }
                    // Only the menus get an "empty" line. With no plats, just the plats header
                    // shows.
                    if (plan.menus.isEmpty()) {
                        item { Text("Aucun menu dans ce fichier.") }
                    }

                    // Plats and menus share one LazyColumn, so their keys must be unique across
                    // the whole list. A plat id that equals a menu id gives Compose a duplicate
                    // key, and it throws.
                    items(
                        items = plan.menus,
                        // Clé stable : l'id du menu.
                        key = { it.menu.id },
                    ) { ligneMenu ->
                        val complet = plan.menuPossible(ligneMenu, modele.platsCoches)
                        // The missing plat is only shown when the menu is not complete.
                        val manquant = plan.platManquant(ligneMenu, modele.platsCoches)
                        val menuLocal = ligneMenu.menuLocal

                        LigneACocher(
                            coche = ligneMenu.menu.id in modele.menusCoches,
                            activable = complet,
                            titre = ligneMenu.menu.nom,
                            sousTexte = when {
                                !complet -> "plat manquant : « $manquant »"
                                // A local menu with the same id is replaced. Otherwise the menu is
                                // added.
                                menuLocal != null -> "Remplacera « ${menuLocal.nom} » · ${ligneMenu.menu.platsEnTexte()}"
                                else -> "Sera ajouté · ${ligneMenu.menu.platsEnTexte()}"
                            },
                            enErreur = !complet,
                            onBasculer = { modele.basculerMenu(ligneMenu.menu.id, it) },
                        )
                    }
                }

                Button(
                    onClick = { modele.appliquer() },
                    // Rien de coché : rien à appliquer.
                    enabled = modele.quelqueChoseACocher(),
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                ) {
                    Text("Appliquer l'import")
                }
            }
        }
    }

    // L'import fait, le dialogue ne se ferme ni par la touche retour ni par
    // un clic à l'extérieur : la seule issue est le bouton, qui quitte
    // l'écran.
    modele.resultat?.let { bilan ->
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Import terminé") },
            text = { Text(bilan) },
            confirmButton = {
                TextButton(onClick = retour) { Text("OK") }
            },
        )
    }
}

@Composable
private fun ColonneDErreur(
    modele: ModeleImport,
    values: PaddingValues,
    launcher: ActivityResultLauncher<Array<String>>,
) {
    Column(
        Modifier
            .padding(values)
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // This composable is only called when modele.erreur is not null, which makes the !! hold.
        Text(
            text = modele.erreur!!,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.error,
        )
        // The error is cleared first. If the picker is then cancelled, the screen falls back to
        // the plan already loaded or to the empty state, not to the old error.
        Button(
            onClick = {
                modele.effacerLErreur()
                launcher.launch(FILTRES_DE_LECTURE)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        ) { Text("Choisir un autre fichier…") }
    }
}

/**
 * Une ligne de plat du fichier, à cocher selon sa situation.
 */
@Composable
private fun LigneDuPlan(modele: ModeleImport, plan: PlanImport, plat: LignePlat) {
    LigneACocher(
        coche = plat.plat.id in modele.platsCoches,
        // Un plat refusé ne se coche pas.
        activable = plat.situation != SituationPlat.REFUSE,
        titre = plat.plat.nom,
        sousTexte = when (plat.situation) {
            SituationPlat.AJOUT -> "Sera ajouté · ${etapesEnTexte(plat.plat.etapes.size)}"
            SituationPlat.REMPLACEMENT -> {
                // A REMPLACEMENT line always carries its local plat. The !! relies on that.
                val local = plat.platLocal!!
                // Without a modification date, the text leaves out the parenthesis instead of
                // showing an empty date.
                val date = local.dateModification?.dateEnTexte()
                if (date == null) "Remplacera « ${local.nom} »"
                else "Remplacera « ${local.nom} » (modifié le $date)"
            }

            // The plat is added next to the local one with the same name and replaces nothing.
            SituationPlat.DOUBLON_DE_NOM ->
                "Sera ajouté — un plat local porte déjà ce nom"

            // Refusé d'office, et la case le dit.
            SituationPlat.REFUSE -> plat.motif ?: "Refusé"
        },
        // On ne grise QUE l'impossible.
        enErreur = plat.situation == SituationPlat.REFUSE,
        onBasculer = { modele.basculerPlat(plat.plat.id, it) },
    )
}
