/*
 * Draws one row of a local playlist's track list, with play, queue and playlist actions plus
 * trailing move-up, move-down and remove buttons. An instance holds the list and shared
 * dependencies and is invoked once per index from a lazy list item. The index picks the track and
 * is passed to every reorder and remove request. Store changes are launched in the supplied
 * coroutine scope, so click handlers return without waiting for them.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.components.TrackActions
import dev.calnonex.offleash.ui.components.TrackRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrackItemContent(
    private val items: List<Track>,
    private val container: AppContainer,
    private val playlist: LocalPlaylist,
    private val scope: CoroutineScope,
    private val trackActions: TrackActions,
    private val playlistsState: State<List<LocalPlaylist>>,
) {
    /**
     * Reads playlistsState.value during composition, so the row recomposes when the set of
     * playlists changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this lookup throws before anything is drawn.
        val track = items[index]
        // The same index also seeds playback, so playing starts from this row's position in the
        // playlist.
        TrackRow(
            track = track,
            onClick = LocalPlaylistPlayFromTrack(container, playlist, index),
            onAddToQueue = AddToQueueAction(container),
            onPlayNext = LocalPlaylistPlayNextLambda(container),
            playlists = playlistsState.value,
            onAddToPlaylist = AddTrackHandler(scope, container),
            trackActions = trackActions,
            onCreatePlaylistAndAdd = CreateAndAddTrackHandler(scope, container),
            trailing = {
                Row(
                    verticalAlignment = Alignment.Top,
                ) {
                    // Disabled at index 0 because the first track cannot move up; with three
                    // tracks, only indices 1 and 2 enable it.
                    IconButton(
                        onClick = MoveUpAction(
                            scope = scope,
                            container = container,
                            playlist = playlist,
                            index = index,
                            track = track,
                        ),
                        enabled = index > 0,
                    ) {
                        MoveUpIcon(track = track)
                    }
                    // Compared against playlist.tracks.lastIndex: with three tracks (lastIndex 2),
                    // only indices 0 and 1 can move down.
                    IconButton(
                        onClick = MoveDownAction(
                            scope = scope,
                            container = container,
                            playlist = playlist,
                            index = index,
                            track = track,
                        ),
                        enabled = index < playlist.tracks.lastIndex,
                    ) {
                        MoveDownIcon(track = track)
                    }
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Both the position and the track go to the store, and the call
                                // runs inside the scope so the click returns at once.
                                container.localPlaylistStore.removeTrackAt(playlist.id, index, track)
                            }
                        },
                    ) {
                        // The description includes the track title, so accessibility services can
                        // tell each row's remove button apart.
                        Icon(Icons.Default.Delete, contentDescription = "Remove ${track.title}")
                    }
                }
            },
        )
    }
}
