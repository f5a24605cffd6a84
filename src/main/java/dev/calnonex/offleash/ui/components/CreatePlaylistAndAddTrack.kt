/*
 * Creates a named local playlist, then adds the track to it using the new playlist's id.
 */
package dev.calnonex.offleash.ui.components

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.LocalPlaylistStore

internal suspend fun createPlaylistAndAddTrack(
    store: LocalPlaylistStore,
    name: String,
    track: Track,
) {
    val created = store.createPlaylist(name)
    store.addTrack(created.id, track)
}
