package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The row's "Move down" action: moves the track at [index] one slot toward the bottom of the playlist, launched in
 *  [scope]. */
internal class MoveDownAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val playlist: LocalPlaylist,
    private val index: Int,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        // [index] and [track] are fixed at construction, so a reorder made before this move runs
        // is not seen here.
        scope.launch { moveTrackDown(container, playlist, index, track) }
    }
}
