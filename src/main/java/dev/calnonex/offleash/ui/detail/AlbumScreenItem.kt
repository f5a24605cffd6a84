/*
 * Renders an album detail header inside a lazy list item, with title and artwork from the summary
 * and the description and tracks from the loaded page.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.calnonex.offleash.AppContainer

private class AlbumScreenItem(
    private val album: dev.calnonex.offleash.core.model.AlbumSummary,
    private val meta: String,
    private val page: dev.calnonex.offleash.core.model.AlbumPage,
    private val container: AppContainer,
) {

    /**
     * playEnabled is false for an empty track list, and the play and shuffle lambdas read
     * page.tracks only when invoked.
     */
    @Composable
    fun LazyItemScope.Content() =
        DetailHeader(
            title = album.title,
            subtitle = meta,
            meta = page.description,
            artwork = album.thumbnailUrl,
            onPlay = { playAll(container, page.tracks) },
            onShuffle = { shuffleAll(container, page.tracks) },
            playEnabled = page.tracks.isNotEmpty(),
        )
}
