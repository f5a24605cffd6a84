package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

private class AddToQueueAction(
    private val container: AppContainer,
) : (Track) -> Unit {
    /**
     * Hands the track to the container's queue controller.
     */
    override fun invoke(track: Track) {
        container.queueController.addToQueue(track)
    }
}
