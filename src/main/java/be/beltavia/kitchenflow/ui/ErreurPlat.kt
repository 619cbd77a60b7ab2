/*
 * Shows the model's current error as small text in the theme's error colour.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ErreurPlat(modele: ModeleEditionPlat) {
  // A null erreur renders an empty Text, which still takes up space with its vertical padding.
  Text(
    modele.erreur ?: "",
    modifier = Modifier.padding(vertical = 4.dp),
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.error,
  )
}
