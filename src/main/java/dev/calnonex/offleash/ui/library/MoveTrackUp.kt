package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/** Moves [track] from [index] one slot toward the top of [playlist]. */
internal suspend fun moveTrackUp(container: AppContainer, playlist: LocalPlaylist, index: Int, track: Track) {
    // No bounds check here: at index 0 the target is -1, passed to moveTrack as is.
    container.localPlaylistStore.moveTrack(playlist.id, index, index - 1, track)
}
