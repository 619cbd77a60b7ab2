/*
 * Shows the given problem string as small error-coloured text with 4 dp vertical padding; unlike
 * ErreurPlat it takes the string directly instead of reading the model.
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
internal fun LazyItemScope.MessagePlat(probleme: String) {
  Text(
    probleme,
    modifier = Modifier.padding(vertical = 4.dp),
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.error,
  )
}
