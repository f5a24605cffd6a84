package dev.calnonex.offleash.ui.components

import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/**
 * Callbacks for feed items: taps play a track or open an album, artist or playlist; the remaining
 * callbacks queue tracks or add them to local playlists.
 */
class FeedActions(
    /** Play the tapped track; [all] is the surrounding track list. */
    val onTrackClick: (all: List<Track>, index: Int) -> Unit,
    val onAlbumClick: (albumId: String) -> Unit,
    val onArtistClick: (artistId: String) -> Unit,
    val onPlaylistClick: (playlistId: String, title: String) -> Unit,
    val onPlayNext: (Track) -> Unit,
    val onAddToQueue: (Track) -> Unit,
    val playlists: List<LocalPlaylist>,
    val onAddToPlaylist: (LocalPlaylist, Track) -> Unit,
    val onCreatePlaylist: ((name: String, first: Track) -> Unit)? = null,
    val trackActions: TrackActions,
)
