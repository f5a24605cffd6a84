/*
 * Wraps the container's queue controller as a Track callback, forwarding each track to addToQueue.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

internal class AddToQueueAction(
    private val container: AppContainer,
) : (Track) -> Unit {
    override fun invoke(it: Track) {
        container.queueController.addToQueue(it)
    }
}
