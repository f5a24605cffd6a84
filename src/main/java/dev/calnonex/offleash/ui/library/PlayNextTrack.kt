package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

// Queues the picked track to play next.
internal class PlayNextTrack(
    private val container: AppContainer,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        // Runs on the calling thread; no coroutine is launched, unlike the playlist actions.
        container.queueController.playNext(track)
    }
}
