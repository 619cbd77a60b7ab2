/*
 * Builds the export screen, where the user ticks dishes and menus and saves the selection as a
 * JSON document. All selection state lives in ModeleExport: the screen reads its lists and ticked
 * sets, and sends each tap to it through basculerPlat, basculerMenu or the two tick-all methods. A
 * dish used by a ticked menu is drawn ticked and cannot be unticked, because porteParMenu
 * overrides the user's own choice. Saving runs in two steps: the system file picker opens first,
 * and only a chosen Uri reaches exporter. Afterwards a dialog shows the outcome stored in exporte
 * or echec until effacerLeResultat clears it.
 */
package be.beltavia.kitchenflow.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import be.beltavia.kitchenflow.Format.platsEnTexte
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.domain.etapesEnTexte
import java.time.LocalDate

/**
 * Gap between a checkbox and its title, shared by both row types; LigneACocher also adds it to the
 * subtitle indent so the subtitle lines up with the title.
 */
private val EspaceApresLaCase = 8.dp

/**
 * L'export : on coche les plats, les menus, ou les deux. Un menu
 * coché entraîne avec lui les plats qu'il utilise, même ceux qui
 * n'ont pas été cochés.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranExport(retour: () -> Unit, export: ModeleExport = viewModel()) {
    // The system picker returns null when the user cancels, and then nothing is exported;
    // otherwise the model writes to the chosen document.
    val createur = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? -> if (uri != null) export.exporter(uri) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Exporter") },
                navigationIcon = {
                    IconButton(onClick = retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                }
            )
        }
    ) { marge ->
        val erreur = export.erreur
        // A model error replaces the whole list and the save button, so nothing can be ticked or
        // exported while it is set.
        if (erreur != null) {
            Text(erreur, modifier = Modifier.padding(marge).padding(16.dp), color = MaterialTheme.colorScheme.error)
        } else {
            Column(modifier = Modifier.padding(marge).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Le fichier portera les plats cochés ; un menu coché embarque les plats qu'il utilise.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                // The weight lets the list take the space left in the column, so the save button
                // stays visible at the bottom however long the list grows.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    item {
                        // The header state counts dishes carried by a menu as ticked, but tick-all
                        // only looks at the dishes the user can change: with A carried, B ticked
                        // and C not, the header shows indeterminate from [true, true, false], and
                        // a tap sends true because [true, false] is not all ticked.
                        SectionACocher(
                            titre = "Plats",
                            coches = export.plats.map { export.porteParMenu(it.id) || it.id in export.platsCoches },
                            // Un plat qu'un menu coché embarque ne se décoche pas : il part quoi qu'il arrive.
                            selectionnables = export.plats.filter { !export.porteParMenu(it.id) }.map { it.id in export.platsCoches },
                            onTout = export::toutCocherLesPlats
                        )
                    }
                    // Rows are keyed by id so that Compose keeps each row's remembered checkbox
                    // width tied to the same dish when the list changes.
                    items(export.plats, key = { it.id }) { plat ->
                        val porteParMenu = export.porteParMenu(plat.id)
                        LigneACocher(
                            coche = porteParMenu || plat.id in export.platsCoches,
                            activable = !porteParMenu,
                            titre = plat.nom,
                            sousTexte = if (porteParMenu) "via menu"
                            else "${etapesEnTexte(plat.etapes.size)} · ${plat.dureeTotale.enTexte()}",
                            onBasculer = { export.basculerPlat(plat.id, it) }
                        )
                    }

                    item {
                        // Every menu can be changed, so selectionnables defaults to coches and the
                        // header decides from the same list it displays.
                        SectionACocher(
                            titre = "Menus",
                            coches = export.menus.map { it.id in export.menusCoches },
                            onTout = export::toutCocherLesMenus
                        )
                    }
                    // Only menus get an empty-list message; an empty dish list shows just the
                    // header, drawn unticked and disabled.
                    if (export.menus.isEmpty()) {
                        item { Text("Aucun menu créé pour l'instant.", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    items(export.menus, key = { it.id }) { menu ->
                        LigneACocher(
                            coche = menu.id in export.menusCoches,
                            activable = true,
                            titre = menu.nom,
                            sousTexte = menu.platsEnTexte(),
                            onBasculer = { export.basculerMenu(menu.id, it) }
                        )
                    }
                }

                // The suggested name adds today's date in ISO form, for example
                // kitchenflow-2024-03-05.json; the user can still change it in the picker.
                Button(
                    onClick = { createur.launch("kitchenflow-${LocalDate.now()}.json") },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    enabled = export.quelqueChoseACocher()
                ) {
                    Icon(Icons.Default.Save, null)
                    Text("  Exporter")
                }
            }
        }
    }

    // Shown while the model holds a success message; closing it or pressing OK both call
    // effacerLeResultat, which hides it.
    export.exporte?.let { message ->
        AlertDialog(
            onDismissRequest = export::effacerLeResultat,
            confirmButton = {
                TextButton(onClick = export::effacerLeResultat) { Text("OK") }
            },
            title = { Text("Recettes exportées") },
            text = { Text(message) }
        )
    }

    // Same pattern for a failed export, showing the reason the model stored in echec.
    export.echec?.let { motif ->
        AlertDialog(
            onDismissRequest = export::effacerLeResultat,
            confirmButton = {
                TextButton(onClick = export::effacerLeResultat) { Text("OK") }
            },
            title = { Text("Impossible d'exporter") },
            text = { Text(motif) }
        )
    }
}

/** Applique [bloc] au modificateur seulement si [condition] est vraie. */
fun Modifier.thenSi(condition: Boolean, bloc: Modifier.() -> Modifier): Modifier = if (condition) bloc() else this

/** Une ligne de case à cocher, identique partout dans l'écran. */
@Composable
fun LigneACocher(
    coche: Boolean,
    activable: Boolean,
    titre: String,
    sousTexte: String,
    enErreur: Boolean = false,
    onBasculer: (Boolean) -> Unit
) {
    // Le sous-texte s'aligne sous le titre, pas sous la case : il se
    // décale de la largeur de la case plus son écart.
    var largeurEnPixels by remember { mutableIntStateOf(0) }
    val densite = LocalDensity.current

    // Only the whole column reacts to taps, and only when activable; it sends the opposite of the
    // state shown, so the checkbox itself has no handler.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .thenSi(activable) { clickable { onBasculer(!coche) } }
            .padding(start = 4.dp, bottom = 2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox's width is measured after layout, so the first frame indents the
            // subtitle by the gap alone and later frames use the real width.
            Checkbox(coche, null, modifier = Modifier.onSizeChanged { largeurEnPixels = it.width }, enabled = activable)
            Spacer(Modifier.width(EspaceApresLaCase))
            Text(titre, style = MaterialTheme.typography.bodyLarge)
        }
        // Pixels are turned into dp with the current density: a 48 px checkbox at density 2 gives
        // 24 dp, plus the 8 dp gap, for a 32 dp indent.
        Text(
            sousTexte,
            modifier = Modifier.padding(start = with(densite) { largeurEnPixels.toDp() } + EspaceApresLaCase),
            color = if (enErreur) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** L'entête d'une section, qui coche ou décoche tout d'un coup. */
@Composable
fun SectionACocher(
    titre: String,
    coches: List<Boolean>,
    selectionnables: List<Boolean> = coches,
    onTout: (Boolean) -> Unit
) {
    // An empty list is Off, not On, because all() is true for an empty list: [true, true] gives
    // On, [true, false] gives Indeterminate, and [] or [false] gives Off.
    val etat = when {
        coches.isNotEmpty() && coches.all { it } -> ToggleableState.On
        coches.any { it } -> ToggleableState.Indeterminate
        else -> ToggleableState.Off
    }
    // With nothing selectable, for example when every dish is carried by a menu, the header can't
    // be tapped and its checkbox is drawn disabled.
    val activable = selectionnables.isNotEmpty()

    // When every selectable item is already ticked, the tap unticks them; otherwise it ticks them
    // all, so a partly ticked section becomes fully ticked first.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = activable) {
                // Tout est déjà coché : on décoche. Sinon, on coche
                // tout - ce qui n'est pas sélectionnable part tout de
                // même ailleurs.
                onTout(!activable || !selectionnables.all { it })
            }
            .padding(start = 4.dp, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The header checkbox has no handler of its own; taps are handled by the row's clickable
        // above.
        TriStateCheckbox(etat, null, enabled = activable)
        Spacer(Modifier.width(EspaceApresLaCase))
        Text(titre, style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp, lineHeight = 26.sp))
    }
}
