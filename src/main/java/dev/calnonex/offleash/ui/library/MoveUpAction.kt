package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The row's "Move up" action: moves the track at [index] one slot toward the top of the playlist
 * (see [dev.calnonex.offleash.data.LocalPlaylistStore.moveTrack]), launched in [scope].
 */
internal class MoveUpAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val playlist: LocalPlaylist,
    private val index: Int,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        // [index] and [track] are captured when this action is built; a reorder after that does
        // not update them before the move runs.
        scope.launch { moveTrackUp(container, playlist, index, track) }
    }
}
