/*
 * Renders a playlist detail header from the loaded PlaylistPage and hands its tracks to playAll or
 * shuffleAll through the container.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.calnonex.offleash.AppContainer

private class PlaylistScreenItem(
    private val page: dev.calnonex.offleash.core.model.PlaylistPage,
    private val meta: String,
    private val container: AppContainer,
) {

    @Composable
    fun LazyItemScope.Content() =
        DetailHeader(
            title = page.title,
            subtitle = meta,
            meta = null,
            artwork = page.thumbnailUrl,
            onPlay = { playAll(container, page.tracks) },
            onShuffle = { shuffleAll(container, page.tracks) },
            playEnabled = page.tracks.isNotEmpty(),
        )
}
