package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Creates a new playlist by this name and adds the picked track into it.
internal class NewPlaylistAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (String, Track) -> Unit {
    override fun invoke(name: String, picked: Track) {
        scope.launch {
            // The add waits for creation so the new playlist's id exists; if creation throws,
            // nothing is added.
            val created = container.localPlaylistStore.createPlaylist(name)
            container.localPlaylistStore.addTrack(created.id, picked)
        }
    }
}
