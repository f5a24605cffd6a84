/*
 * Turns a navigation back-stack entry into the artist screen and forwards the container and all
 * three navigation callbacks unchanged. The playlist callback takes an id plus an optional second
 * string.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.detail.ArtistScreen

class ArtistDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the id argument is absent, this yields an empty string, so ArtistScreen always gets a
        // non-null browse id.
        val id = entry.arguments?.getString("id").orEmpty()
        ArtistScreen(
            container = container,
            browseId = id,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
