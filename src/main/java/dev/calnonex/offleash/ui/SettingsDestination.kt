package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.settings.SettingsScreen

/**
 * Route body for settings, opened from About; it reads no route arguments.
 */
class SettingsDestination(
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingsScreen(container = container)
    }
}
