package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.about.AboutScreen

/**
 * Route body for about; its two buttons are the only ways into settings and playback
 * diagnostics.
 */
class AboutDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AboutScreen(
            container = container,
            onOpenSettings = { navController.navigate("settings") },
            onOpenDiagnostics = { navController.navigate("diagnostics") },
        )
    }
}
