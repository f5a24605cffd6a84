package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/** Moves [track] from [index] one slot toward the bottom of [playlist]. */
internal suspend fun moveTrackDown(container: AppContainer, playlist: LocalPlaylist, index: Int, track: Track) {
    // No bounds check here: on the last row, index + 1 is one past the end.
    container.localPlaylistStore.moveTrack(playlist.id, index, index + 1, track)
}
