/*
 * Renders the library screen and routes two of its actions through the held NavHostController.
 * Album and artist clicks go to the callbacks given at construction.
 */
package dev.calnonex.offleash.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.library.LibraryScreen

class LibraryDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LibraryScreen(
            container = container,
            onPlaylistClick = { id -> navController.navigate("localPlaylist/${Uri.encode(id)}") },
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onImportFromSpotify = { navController.navigate("spotifyImport") },
        )
    }
}
