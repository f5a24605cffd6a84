/*
 * Binds the home route to HomeScreen. Charts and Moods navigate to the fixed routes "charts" and
 * "moods" on navController, while album, artist and playlist clicks go to the callbacks given at
 * construction.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.home.HomeScreen

/**
 * Route body for home; Charts and Moods open through routes built here, the click callbacks pass
 * through unchanged.
 */
class HomeDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scope and entry are not read, so every call passes the same container and callbacks
        // whatever the route's arguments.
        HomeScreen(
            container = container,
            onOpenCharts = { navController.navigate("charts") },
            onOpenMoods = { navController.navigate("moods") },
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
