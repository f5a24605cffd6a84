package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/** Creates a playlist named [name] and appends [track] to it. */
internal suspend fun createPlaylistAndAddTrack(container: AppContainer, name: String, track: Track) {
    // Creating first supplies the id the add needs; if createPlaylist throws, addTrack is never
    // called.
    val playlist: LocalPlaylist = container.localPlaylistStore.createPlaylist(name)
    container.localPlaylistStore.addTrack(playlist.id, track)
}
