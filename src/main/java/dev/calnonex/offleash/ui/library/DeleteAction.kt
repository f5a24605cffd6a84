/*
 * A zero-argument callback that marks one fixed playlist as the delete target in shared Compose
 * state.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.runtime.MutableState
import dev.calnonex.offleash.core.model.LocalPlaylist

internal class DeleteAction(
    private val playlist: LocalPlaylist,
    private val deleteTarget: MutableState<LocalPlaylist?>,
) : () -> Unit {
    override fun invoke() {
        // Calling it again just writes the same playlist into the state again.
        deleteTarget.value = playlist
    }
}
