/*
 * Turns a two-argument UI callback into a playlist append: each call starts a new coroutine in the
 * given scope and returns at once.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Adds the picked track to the target playlist, launched in [scope]. */
internal class AddTrackHandler(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (LocalPlaylist, Track) -> Unit {
    override fun invoke(target: LocalPlaylist, picked: Track) {
        // The launched Job is discarded, so the caller never waits for the store write or sees
        // whether it succeeded.
        scope.launch { addTrackToPlaylist(container, target, picked) }
    }
}
