/*
 * Single-line name field that shows modele.nom, sends every edit to changerNom, and displays an
 * example as placeholder.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Champ du nom du plat, sur une seule ligne. */
@Composable
internal fun LazyItemScope.EditionNomItem(modele: ModeleEditionPlat) {
  // Remembering the changerNom reference keyed on the model keeps onValueChange stable across
  // recompositions with the same model.
  OutlinedTextField(
    value = modele.nom,
    onValueChange = remember(modele) { modele::changerNom },
    modifier = Modifier.fillMaxWidth(),
    label = { Text("Nom du plat") },
    placeholder = { Text("Ex. Tarte aux chocos") },
    singleLine = true,
  )
}
