/*
 * Renders one track row of a lazy library list by index. It pairs the track at that position with
 * remembered action callbacks and the current playlists, then hands all of it to TrackRow. The
 * list-wide inputs arrive once through the constructor, and each invocation only picks out its
 * item.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.components.TrackActions
import dev.calnonex.offleash.ui.components.TrackRow
import kotlinx.coroutines.CoroutineScope

class LibraryItemContent(
    private val items: List<Track>,
    private val container: AppContainer,
    private val recents: State<List<Track>>,
    private val coroutineScope: CoroutineScope,
    private val trackActions: TrackActions,
    private val playlists: State<List<LocalPlaylist>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // Keyed on i as well as container and recents, so a slot that now shows a different index
        // gets a fresh click handler instead of one bound to the old position.
        val onClick = remember(container, recents, i) { PlayRecentTrack(container, i, recents) }
        val onPlayNext = remember(container) { PlayNextTrack(container) }
        val onAddToQueue = remember(container) { AddToQueueAction(container) }
        // Reading value during composition subscribes this row to the playlists State, so the row
        // recomposes whenever the playlists change.
        val currentPlaylists = playlists.value
        val onAddToPlaylist = remember(coroutineScope, container) { PlaylistPickedAction(coroutineScope, container) }
        val onCreatePlaylistAndAdd = remember(coroutineScope, container) { NewPlaylistAction(coroutineScope, container) }
        TrackRow(
            track,
            onClick,
            onPlayNext,
            onAddToQueue,
            currentPlaylists,
            onAddToPlaylist,
            trackActions,
            null,
            onCreatePlaylistAndAdd,
        )
    }
}
