package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import dev.calnonex.offleash.AppContainer

/**
 * Keeps the State holders rather than their values, so currentTrack, isPlaying and showAll are not
 * fixed when this object is built.
 */
private class PlaylistLazyListContent(
    private val page: dev.calnonex.offleash.core.model.PlaylistPage,
    private val container: AppContainer,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val actions: dev.calnonex.offleash.ui.components.TrackActions,
    private val meta: String,
    private val currentTrack: State<dev.calnonex.offleash.core.model.Track?>,
    private val isPlaying: State<Boolean>,
    private val model: PlaylistViewModel,
    private val showAll: State<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(p1: LazyListScope) =
        playlistListContent(page, container, scope, actions, meta, currentTrack, isPlaying, model, showAll, p1)
}
