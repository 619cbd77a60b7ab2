/*
 * Draws a back-arrow icon button that calls retour on each tap and keeps no state of its own.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RetourIconButton(
    retour: () -> Unit
) {
    IconButton(
        onClick = retour
    ) {
        // AutoMirrored flips the arrow in right-to-left layouts, and screen readers announce the
        // French description.
        Icon(
            contentDescription = "Retour à l'écran précédent",
            imageVector = Icons.AutoMirrored.Filled.ArrowBack
        )
    }
}
