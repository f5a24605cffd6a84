package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.diagnostics.DiagnosticsScreen

/**
 * Route body for playback diagnostics, opened from About; it reads no route arguments.
 */
class DiagnosticsDestination(
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DiagnosticsScreen(container = container)
    }
}
