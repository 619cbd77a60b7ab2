package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AMBRE_CLAIR = Color(0xFFFFF6DF)
private val AMBRE_SOMBRE = Color(0xFF5F3D10)

/** Teinte ambrée des tâches, claire ou sombre selon le thème du système. */
val AMBRE_TACHE: Color
    /**
     * The getter is composable because isSystemInDarkTheme() must be read during composition, so
     * the colour follows theme changes.
     */
    @Composable get() = if (isSystemInDarkTheme()) AMBRE_SOMBRE else AMBRE_CLAIR
