/*
 * A callback that gives the queue controller the liked tracks and a fixed start index.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.runtime.State
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

internal class PlayTrackAction(
    private val container: AppContainer,
    private val index: Int,
    private val likedTracks: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        // The list is read when the callback runs, not when it is built.
        container.queueController.playTracks(likedTracks.value, index)
    }
}
