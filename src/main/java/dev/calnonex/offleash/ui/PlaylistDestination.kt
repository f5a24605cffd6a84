/*
 * Renders a remote playlist from the id and optional params arguments of the back-stack entry.
 * Album and artist clicks are forwarded to the callbacks held by the class.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.detail.PlaylistScreen

class PlaylistDestination(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id").orEmpty()
        // Unlike id, params is not coerced: it stays nullable and reaches PlaylistScreen as null
        // when the argument is absent.
        val params = entry.arguments?.getString("params")
        PlaylistScreen(
            container = container,
            browseId = id,
            params = params,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
        )
    }
}
