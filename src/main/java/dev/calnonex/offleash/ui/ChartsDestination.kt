/*
 * Renders the charts screen for its navigation route, wiring in the shared container and the
 * album, artist and playlist callbacks supplied by the caller.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.home.ChartsScreen

class ChartsDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    /**
     * This invoke takes the same parameters as the other destinations, but it passes nothing from
     * the entry because ChartsScreen takes no route argument.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ChartsScreen(
            container = container,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
