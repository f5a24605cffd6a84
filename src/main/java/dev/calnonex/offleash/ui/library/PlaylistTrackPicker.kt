/*
 * Callback that adds a picked track to an existing local playlist; each call launches its own
 * coroutine, so it returns before the store write finishes.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PlaylistTrackPicker(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (LocalPlaylist, Track) -> Unit {
    override fun invoke(target: LocalPlaylist, pickedTrack: Track) {
        scope.launch {
            // Only the playlist's id is used.
            container.localPlaylistStore.addTrack(target.id, pickedTrack)
        }
    }
}
