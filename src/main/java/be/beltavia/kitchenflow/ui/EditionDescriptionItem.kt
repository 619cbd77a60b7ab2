/*
 * Renders the dish description as an outlined text field bound to the model: it shows
 * modele.description, sends each edit to changerDescription, and is labelled as optional.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The handler is remembered per model, so recompositions reuse the same function reference unless
 * a different model instance is passed.
 */
@Composable
internal fun LazyItemScope.EditionDescriptionItem(modele: ModeleEditionPlat) {
  // Multi-lignes (3..6).
  OutlinedTextField(
    value = modele.description,
    onValueChange = remember(modele) { modele::changerDescription },
    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    label = { Text("Description (facultatif)") },
    minLines = 3,
    maxLines = 6,
  )
}
