/*
 * Builds the Compose screen for composing a menu from existing dishes, reading and writing all of
 * its state through a ModeleEditionMenu. The default model is keyed by the menu id, so each id
 * gets its own instance and a null id shares the "nouveau" key. The name field, the dish
 * checkboxes and the save button all call back into the model, and the screen redraws from its
 * fields. The back action is passed both to the top bar and to the model's save call.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.enTexte

/** Écran de composition d'un menu : on y attache des plats déjà définis. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranEditionMenu(id: String? = null, retour: () -> Unit, menu: ModeleEditionMenu = viewModel(key = "edition-menu-${id ?: "nouveau"}") { ModeleEditionMenu(application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!, id = id) }) {
    // The scaffold's inner padding is applied first, so the content starts below the top bar.
    Scaffold(topBar = { TopAppBar(title = { EditionMenuTitre(menu) }, navigationIcon = { EditionMenuRetour(retour) }) }) { marge ->
        Column(modifier = Modifier.fillMaxSize().padding(marge).padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each keystroke is written straight into the model's name, which is the only copy of
            // the text.
            OutlinedTextField(value = menu.nom, onValueChange = { menu.nom = it }, label = { NomLabel() }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            // A non-null message replaces the hint line. The elvis falls through only when message
            // is null, because the let block returns Unit rather than null.
            menu.message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)) } ?: Text("Choisissez les plats servis ensemble.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
            // The error is drawn on its own line, so it can appear together with the message or
            // the hint.
            menu.erreur?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)) }
            // Weight 1 gives the list the height left over, which keeps the save button pinned
            // below it.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Rows are keyed by dish id, so catalogue ids must be unique. A toggle goes
                // through the model, which builds a new selection instead of changing the current one.
                items(menu.catalogue, key = { it.id }) { plat -> LigneChoixPlat(plat, plat.id in menu.choisis) { menu.basculer(plat.id) } }
            }
            // Saving stays disabled while any message is shown, and until the menu and its catalogue are read.
            Button(onClick = { menu.enregistrer(retour) }, enabled = menu.message == null && menu.pret, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) { EnregistrerLabel() }
        }
    }
}

/**
 * The checkbox ignores the value it is given and only asks for a toggle, so its checked state
 * always comes from choisi. A dish with 3 steps reads "3 étapes · " followed by its total duration
 * as text.
 */
@Composable
private fun LigneChoixPlat(plat: Plat, choisi: Boolean, onBasculer: () -> Unit) = ListItem(headlineContent = { Text(plat.nom) }, supportingContent = { Text("${plat.etapes.size} étapes · ${plat.dureeTotale.enTexte()}") }, trailingContent = { Checkbox(checked = choisi, onCheckedChange = { onBasculer() }) }, modifier = Modifier.padding(0.dp))

/** Le titre de la barre : un nouveau menu, ou la modification de [ModeleEditionMenu.original]. */
@Composable
private fun EditionMenuTitre(menu: ModeleEditionMenu) {
    // Copying the property into a local lets the null check below smart-cast it.
    val original = menu.original
    // Long menu names are cut to one line with an ellipsis.
    Text(if (original == null) "Nouveau menu" else "Modifier le menu « ${original.nom} »", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Uses the shared back button, which calls retour when pressed.
 */
@Composable
private fun EditionMenuRetour(retour: () -> Unit) = RetourIconButton(retour)

@Composable
private fun NomLabel() = Text("Nom du menu")

@Composable
private fun EnregistrerLabel() = Text("Enregistrer")
