/*
 * Callback that creates a named playlist and puts the picked track into it, inside one coroutine
 * launched on the supplied scope.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NewPlaylistWithTrack(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (String, Track) -> Unit {
    override fun invoke(name: String, pickedTrack: Track) {
        scope.launch {
            val created =
                container.localPlaylistStore.createPlaylist(
                    name = name,
                )
            // Must follow creation, because the new playlist's id comes from its result; if
            // creation throws, the track is never added.
            container.localPlaylistStore.addTrack(created.id, pickedTrack)
        }
    }
}
