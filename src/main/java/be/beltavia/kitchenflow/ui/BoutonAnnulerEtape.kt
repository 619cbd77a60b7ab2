/*
 * Renders a close icon button, with "Annuler" as its accessibility label, that calls onAnnuler on
 * each tap and leaves what cancelling does to the caller.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BoutonAnnulerEtape(
    onAnnuler: () -> Unit
) {
    IconButton(onClick = onAnnuler) { Icon(Icons.Default.Close, contentDescription = "Annuler") }
}
