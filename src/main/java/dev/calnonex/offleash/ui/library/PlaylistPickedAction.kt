/*
 * A two-argument callback that adds the picked track to the chosen existing playlist by its id.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Adds a picked track into an existing playlist.
internal class PlaylistPickedAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (LocalPlaylist, Track) -> Unit {
    override fun invoke(playlist: LocalPlaylist, picked: Track) {
        // The add runs in a coroutine on the supplied scope, so invoke returns at once. If the
        // scope is cancelled first, the track may not be added.
        scope.launch { container.localPlaylistStore.addTrack(playlist.id, picked) }
    }
}
