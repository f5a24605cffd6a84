/*
 * Renders the search screen for its route, giving it the shared container and the album, artist
 * and playlist callbacks fixed at construction. No route arguments are read.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.search.SearchScreen

class SearchDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    /**
     * The signature matches the invoke operators of the other destinations, but nothing from scope
     * or entry is passed to SearchScreen.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SearchScreen(
            container = container,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
