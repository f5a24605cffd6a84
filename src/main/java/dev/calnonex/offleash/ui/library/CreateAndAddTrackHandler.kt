package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Creates a playlist with the given name and adds the picked track to it, launched in [scope]. */
internal class CreateAndAddTrackHandler(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (String, Track) -> Unit {
    override fun invoke(name: String, picked: Track) {
        // Create and add share one coroutine, so the add always follows the create.
        scope.launch { createPlaylistAndAddTrack(container, name, picked) }
    }
}
