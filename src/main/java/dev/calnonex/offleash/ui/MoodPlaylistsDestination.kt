/*
 * Renders the playlists for one mood. It reads the params and title arguments from the back-stack
 * entry and forwards them, with the container and three click callbacks, to MoodPlaylistsScreen.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.home.MoodPlaylistsScreen

class MoodPlaylistsDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both arguments fall back to an empty string when missing, so the screen never receives
        // null for either of them.
        val params = entry.arguments?.getString("params").orEmpty()
        val title = entry.arguments?.getString("title").orEmpty()
        MoodPlaylistsScreen(
            container = container,
            params = params,
            title = title,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
