/*
 * Turns a navigation back-stack entry into the album screen, passing along the shared container
 * and the album and artist callbacks given at construction.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.detail.AlbumScreen

class AlbumDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the arguments bundle or the id key is missing, the browse id becomes an empty string
        // rather than null.
        val id = entry.arguments?.getString("id").orEmpty()
        AlbumScreen(container = container, browseId = id, onAlbumClick = openAlbum, onArtistClick = openArtist)
    }
}
