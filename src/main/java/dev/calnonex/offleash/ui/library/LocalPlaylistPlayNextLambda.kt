/*
 * Wraps the queue controller's playNext as a one-argument track callback bound to the given
 * container.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

internal class LocalPlaylistPlayNextLambda(
    private val container: AppContainer,
) : (Track) -> Unit {
    override fun invoke(it: Track) {
        container.queueController.playNext(it)
    }
}
