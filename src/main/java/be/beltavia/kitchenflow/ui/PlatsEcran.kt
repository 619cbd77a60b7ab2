package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.domain.etapesEnTexte

/**
 * Écran de la liste des plats.
 *
 * Un clic sur une ligne ouvre l'éditeur via [onEditer]. Un appui long déploie le menu de la
 * ligne : dupliquer ou supprimer le plat. La suppression demande d'abord une confirmation.
 * Une erreur s'affiche à la place de la liste, et un refus dans une boîte de dialogue.
 */
@Composable
fun EcranPlats(onEditer: (String) -> Unit, modifier: Modifier = Modifier, plats: ModelePlats = viewModel()) {
    // Le plat dont on a demandé la suppression. Le message cite son nom pour que
    // l'utilisateur sache quelle ligne il efface.
    var aSupprimer by remember { mutableStateOf<Plat?>(null) }

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { plats.recharger() }
    val erreur = plats.erreur
    val refus = plats.refus

    // An error replaces the whole list, including the empty-list message, until the model clears
    // it.
    if (erreur == null) {
        ListeDesPlats(
            list = plats.plats,
            onEditer = onEditer,
            onDupliquer = { plats.dupliquer(it) },
            // On ne le supprime pas tout de suite: on demande d'abord.
            onSupprimer = { aSupprimer = it },
            modifier = modifier,
        )
    } else {
        Text(
            text = erreur,
            modifier = modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }

    // The dialog stays open until the model calls back from supprimer, so a deletion that fails or
    // is refused leaves it up. It also keeps the Plat captured when the user asked, so the name
    // shown is the one from that moment.
    aSupprimer?.let { plat ->
        AlertDialog(
            onDismissRequest = { aSupprimer = null },
            title = { Text("Supprimer le plat ?") },
            text = { Text("Le plat « ${plat.nom} » sera définitivement supprimé.") },
            // On referme une fois la suppression exécutée.
            confirmButton = { TextButton(onClick = { plats.supprimer(plat) { aSupprimer = null } }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { aSupprimer = null }) { Text("Annuler") } },
        )
    }

    // Un refus se signale dans une boîte de dialogue, sans rien casser à l'écran.
    refus?.let {
        // Only the model clears the refusal, so the dialog comes back on recomposition until
        // effacerLeRefus is called. It can appear over the list or over the error text.
        AlertDialog(
            onDismissRequest = { plats.effacerLeRefus() },
            title = { Text("Action impossible") },
            text = { Text(it) },
            confirmButton = { TextButton(onClick = { plats.effacerLeRefus() }) { Text("Compris") } },
        )
    }
}

@Composable
private fun ListeDesPlats(
    list: List<Plat>,
    onEditer: (String) -> Unit,
    onDupliquer: (Plat) -> Unit,
    onSupprimer: (Plat) -> Unit,
    modifier: Modifier,
) {
    if (list.isEmpty()) {
        // The caller's modifier goes on the Box, so the empty message fills the same space the
        // list would.
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                text = "Aucun plat pour l'instant",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        LazyColumn(modifier) {
            // `key` = id du plat: chaque ligne est retrouvée par son plat, pas par sa position.
            items(list, key = { it.id }) { plat ->
                LigneDePlat(
                    plat = plat,
                    onClick = { onEditer(plat.id) },
                    onDupliquer = { onDupliquer(plat) },
                    onSupprimer = { onSupprimer(plat) },
                )
            }
        }
    }
}

/**
 * Une ligne de plat. Un appui court l'ouvre; un appui long déploie un menu ancré à la ligne.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun LigneDePlat(
    plat: Plat,
    onClick: () -> Unit,
    onDupliquer: () -> Unit,
    onSupprimer: () -> Unit,
) {
    // L'état vit dans la ligne: chacune a son menu.
    var menuOuvert by remember { mutableStateOf(false) }

    // Box + DropdownMenu: le menu est ancré à la ligne.
    Box(contentAlignment = Alignment.TopStart) {
        ListItem(
            headlineContent = { Text(plat.nom) },
            supportingContent = {
                Text("${etapesEnTexte(plat.etapes.size)} · ${plat.dureeTotale.enTexte()}")
            },
            modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = { menuOuvert = true }),
        )
        DropdownMenu(
            expanded = menuOuvert,
            onDismissRequest = { menuOuvert = false },
        ) {
            // Closing first keeps the menu from staying expanded on this row after the copy is
            // added.
            DropdownMenuItem(
                text = { Text("Dupliquer le plat") },
                onClick = { menuOuvert = false; onDupliquer() },
            )
            // The menu closes before the callback runs, so if the user cancels the confirmation,
            // the row's menu is not still expanded.
            DropdownMenuItem(
                text = { Text("Supprimer") },
                onClick = { menuOuvert = false; onSupprimer() },
            )
        }
    }
}
