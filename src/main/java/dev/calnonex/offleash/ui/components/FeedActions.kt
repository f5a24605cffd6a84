package dev.calnonex.offleash.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.LocalPlaylistStore
import dev.calnonex.offleash.playback.QueueController
import kotlinx.coroutines.launch

/**
 * Callbacks for feed items: taps play a track or open an album, artist or playlist; the remaining
 * callbacks queue tracks or add them to local playlists.
 */
class FeedActions(
    /** Play the tapped track; [all] is the surrounding track list. */
    val onTrackClick: (all: List<Track>, index: Int) -> Unit,
    val onAlbumClick: (albumId: String) -> Unit,
    val onArtistClick: (artistId: String) -> Unit,
    val onPlaylistClick: (playlistId: String, params: String?) -> Unit,
    val onPlayNext: (Track) -> Unit,
    val onAddToQueue: (Track) -> Unit,
    val playlists: List<LocalPlaylist>,
    val onAddToPlaylist: (LocalPlaylist, Track) -> Unit,
    val onCreatePlaylist: ((name: String, first: Track) -> Unit)? = null,
    val trackActions: TrackActions,
)

/**
 * [FeedActions] wired to [queueController] (play, play next, add to queue) and
 * [localPlaylistStore] (its live playlists, add and create-and-add, run in this composition's
 * scope); navigation is passed in. Remembered per the args and the playlist list.
 */
@Composable
fun rememberFeedActions(
    queueController: QueueController,
    localPlaylistStore: LocalPlaylistStore,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String?) -> Unit,
    trackActions: TrackActions,
): FeedActions {
    val playlists by localPlaylistStore.playlists.collectAsState()
    val scope = rememberCoroutineScope()
    return remember(queueController, localPlaylistStore, onAlbumClick, onArtistClick, onPlaylistClick, trackActions, playlists) {
        FeedActions(
            onTrackClick = { all, index -> queueController.playTracks(all, index) },
            onAlbumClick = onAlbumClick,
            onArtistClick = onArtistClick,
            onPlaylistClick = onPlaylistClick,
            onPlayNext = { queueController.playNext(it) },
            onAddToQueue = { queueController.addToQueue(it) },
            playlists = playlists,
            onAddToPlaylist = { playlist, track ->
                scope.launch { addTrackToPlaylist(localPlaylistStore, playlist, track) }
            },
            onCreatePlaylist = { name, track ->
                scope.launch { createPlaylistAndAddTrack(localPlaylistStore, name, track) }
            },
            trackActions = trackActions,
        )
    }
}
