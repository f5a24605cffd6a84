package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/** Appends [track] to [playlist] in the local playlist store. */
internal suspend fun addTrackToPlaylist(container: AppContainer, playlist: LocalPlaylist, track: Track) {
    // Only the playlist's id reaches the store; no other field of [playlist] is read here.
    container.localPlaylistStore.addTrack(playlist.id, track)
}
