/*
 * Wraps content in MaterialTheme with Material 3's default dark or light color scheme, following
 * the system dark mode unless darkTheme is passed.
 */
package be.beltavia.kitchenflow.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Top-level, so both schemes are built once, not on every recomposition.
 */
private val LightColors = lightColorScheme()

private val DarkColors = darkColorScheme()

@Composable
fun KitchenFlowTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
