package dev.calnonex.offleash.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.playback.QueueUiState
import dev.calnonex.offleash.ui.components.TrackActions
import dev.calnonex.offleash.ui.components.TrackRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class QueueItemContent(
    private val items: List<Track>,
    private val container: AppContainer,
    private val coroutineScope: CoroutineScope,
    private val trackActions: TrackActions,
    private val playlists: State<List<LocalPlaylist>>,
    private val queueState: State<QueueUiState>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Reading the State during composition recomposes the row when playlists change.
        val availablePlaylists = playlists.value
        // Highlighting and onClick go by queue position, not by track, so a track queued twice
        // marks and plays only its own slot.
        TrackRow(
            track = track,
            onClick = { container.queueController.playQueueItem(index) },
            onPlayNext = { container.queueController.playNext(it) },
            onAddToQueue = { container.queueController.addToQueue(it) },
            playlists = availablePlaylists,
            onAddToPlaylist = { playlist, t ->
                coroutineScope.launch { container.localPlaylistStore.addTrack(playlist.id, t) }
            },
            trackActions = trackActions,
            onCreatePlaylistAndAdd = { name, t ->
                coroutineScope.launch {
                    // Runs in one coroutine so addTrack gets the new id; if creation throws,
                    // nothing is added.
                    val created = container.localPlaylistStore.createPlaylist(name)
                    container.localPlaylistStore.addTrack(created.id, t)
                }
            },
            isCurrentlyPlaying = index == queueState.value.currentIndex,
        )
    }
}
