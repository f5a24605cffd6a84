/*
 * Defines the app's single dark colour scheme and the theme composable that applies it. No light
 * scheme, system dark-mode check or dynamic colour is used, so every screen under OffleashTheme
 * gets these colours.
 */
package dev.calnonex.offleash.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's one colour scheme: dark and warm, on the launcher's brown-black background, with light
 * text on every surface so it stays readable.
 */
private val OffleashColors = darkColorScheme(
    primary = Color(0xFFF2A65A),
    onPrimary = Color(0xFF2B1700),
    primaryContainer = Color(0xFF5A3A1C),
    onPrimaryContainer = Color(0xFFFFDCBE),
    secondary = Color(0xFFE0C0A4),
    onSecondary = Color(0xFF3F2D1D),
    background = Color(0xFF1B1410),
    onBackground = Color(0xFFF3E9E1),
    surface = Color(0xFF1B1410),
    onSurface = Color(0xFFF3E9E1),
    surfaceVariant = Color(0xFF3A2E25),
    onSurfaceVariant = Color(0xFFD6C3B5),
    surfaceContainerLowest = Color(0xFF140E0B),
    surfaceContainerLow = Color(0xFF211914),
    surfaceContainer = Color(0xFF261D17),
    surfaceContainerHigh = Color(0xFF30261F),
    surfaceContainerHighest = Color(0xFF3B3029),
    outline = Color(0xFF9F8D80),
    outlineVariant = Color(0xFF52443A),
)

/**
 * Content inside reads OffleashColors through MaterialTheme.colorScheme, as TrackRow and the
 * settings rows do.
 */
@Composable
fun OffleashTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is set; typography and shapes stay at the Material 3 defaults.
    MaterialTheme(colorScheme = OffleashColors, content = content)
}
