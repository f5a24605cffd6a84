/*
 * Renders a locally stored playlist whose id arrives as the id argument of the back-stack entry.
 * Album and artist clicks are passed to the callbacks held by the class.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.library.LocalPlaylistScreen

class LocalPlaylistDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the argument is absent, the playlist id becomes an empty string rather than null.
        val id = entry.arguments?.getString("id").orEmpty()
        LocalPlaylistScreen(
            container = container,
            playlistId = id,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
        )
    }
}
