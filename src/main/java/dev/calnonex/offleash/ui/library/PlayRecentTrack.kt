/*
 * A callback that plays the whole recents list from a fixed index. It reads the state's current
 * value when tapped, not when the callback is built.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.runtime.State
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

internal class PlayRecentTrack(
    private val container: AppContainer,
    private val index: Int,
    private val recents: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        container.queueController.playTracks(recents.value, index)
    }
}
