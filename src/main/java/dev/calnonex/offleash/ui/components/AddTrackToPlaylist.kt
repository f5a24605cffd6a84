/*
 * Adds a track to an existing local playlist by handing the playlist's id to the store.
 */
package dev.calnonex.offleash.ui.components

import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.LocalPlaylistStore

internal suspend fun addTrackToPlaylist(
    store: LocalPlaylistStore,
    playlist: LocalPlaylist,
    track: Track,
) {
    store.addTrack(playlist.id, track)
}
