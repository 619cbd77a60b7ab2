/*
 * Shows the list of menus held by ModeleMenus, reloading it when the screen appears and showing
 * the model's error text instead of the list whenever one is set. A long press on a row stores
 * that menu in menuASupprimer, which opens a confirmation dialog. Confirming calls
 * modele.supprimer, and the dialog closes only when that call runs its completion callback. Taps
 * and the cooking button pass the menu id to the caller's onEditer and onCuisiner.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import be.beltavia.kitchenflow.Format.etatEnTexte
import be.beltavia.kitchenflow.Format.platsEnTexte
import be.beltavia.kitchenflow.domain.Menu

/**
 * Liste des menus. Un appui sur une ligne ouvre le menu pour le modifier ; « Voir la cuisson »
 * ouvre son suivi. Un appui long propose de supprimer le menu (avec confirmation).
 */
@Composable
fun EcranMenus(
    onEditer: (String) -> Unit,
    onCuisiner: (String) -> Unit,
    modifier: Modifier = Modifier,
    modele: ModeleMenus = viewModel(),
) {
    // Menu dont la suppression attend une confirmation (appui long) ; null = aucune boîte ouverte.
    var menuASupprimer by remember { mutableStateOf<Menu?>(null) }

    // Keyed on Unit, so recompositions do not rerun it; it runs again only when the screen leaves
    // and re-enters composition.
    LaunchedEffect(Unit) { modele.recharger() } // recharge les menus à l'affichage

    // Copied into a local so the null check smart-casts it; any error replaces the whole list.
    val erreur = modele.erreur
    if (erreur != null) {
        Text(
            text = erreur,
            color = MaterialTheme.colorScheme.error,
            modifier = modifier.padding(16.dp),
        )
    } else {
        ListeDesMenus(
            menus = modele.menus,
            onEditer = onEditer,
            onCuisiner = onCuisiner,
            onSupprimer = { menuASupprimer = it },
            modifier = modifier,
        )
    }

    // Confirmation avant de supprimer un menu.
    val cible = menuASupprimer
    // The dialog sits outside the error/list branch, so it stays open even if an error appears
    // while it is shown.
    if (cible != null) {
        // Dismissing or cancelling clears the pending menu at once, but confirming leaves the
        // dialog up until supprimer invokes its callback.
        AlertDialog(
            onDismissRequest = { menuASupprimer = null },
            title = { Text("Supprimer « ${cible.nom} » ?") },
            text = { Text("Le menu et le suivi de sa cuisson seront effacés pour tous les autres appareils. Action définitive.") },
            confirmButton = {
                TextButton(onClick = { modele.supprimer(cible) { menuASupprimer = null } }) {
                    Text("Supprimer")
                }
            },
            dismissButton = { TextButton(onClick = { menuASupprimer = null }) { Text("Annuler") } },
        )
    }
}

@Composable
private fun ListeDesMenus(
    menus: List<Menu>,
    onEditer: (String) -> Unit,
    onCuisiner: (String) -> Unit,
    onSupprimer: (Menu) -> Unit,
    modifier: Modifier,
) {
    // An empty list gets a centred placeholder instead of an empty LazyColumn.
    if (menus.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("Aucun menu pour l'instant", style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        LazyColumn(modifier) {
            // Keying rows by id keeps each row's state attached to its menu when others are
            // removed; ids must be unique, because Compose rejects duplicate keys.
            items(menus, key = { it.id }) { menu ->
                LigneDeMenu(menu, onEditer, onCuisiner, onSupprimer)
            }
        }
    }
}

/**
 * Opt-in needed because combinedClickable is marked experimental in this Foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LigneDeMenu(
    menu: Menu,
    onEditer: (String) -> Unit,
    onCuisiner: (String) -> Unit,
    onSupprimer: (Menu) -> Unit,
) {
    // A tap edits the menu and a long press asks for its deletion, while the trailing button opens
    // the cooking view.
    ListItem(
        modifier = Modifier.combinedClickable(
            onClick = { onEditer(menu.id) },
            onLongClick = { onSupprimer(menu) },
        ),
        headlineContent = { Text(menu.nom) },
        supportingContent = { Text(menu.platsEnTexte()) },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                // The status label is drawn only when etatEnTexte returns non-empty text, so no
                // blank line is left above the button.
                menu.etatEnTexte().takeIf { it.isNotEmpty() }
                    ?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                TextButton(onClick = { onCuisiner(menu.id) }) { Text("Voir la cuisson") }
            }
        },
    )
}
