package dev.calnonex.offleash.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.library.SpotifyImportScreen

/**
 * Route body for the Spotify importer; a shared link arrives in the optional "link" argument.
 */
class SpotifyImportDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "link" (opened from the library) leaves the field empty.
        val link = entry.arguments?.getString("link").orEmpty()
        SpotifyImportScreen(
            container = container,
            initialLink = link,
            onOpenPlaylist = { id -> navController.navigate("localPlaylist/${Uri.encode(id)}") },
            // Back to Library also from a shared link, where the importer was opened over home.
            onDone = { navController.navigate("library") { popUpTo("home") } },
        )
    }
}
