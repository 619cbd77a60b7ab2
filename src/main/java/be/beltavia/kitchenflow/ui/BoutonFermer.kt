/*
 * Renders a close icon button wired to the caller's fermer callback.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BoutonFermer(fermer: () -> Unit) {
    // "Fermer" is the icon's accessibility content description.
    IconButton(onClick = fermer) { Icon(Icons.Filled.Close, "Fermer") }
}
