/*
 * A zero-argument callback that marks one fixed playlist as the rename target in shared Compose
 * state.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.runtime.MutableState
import dev.calnonex.offleash.core.model.LocalPlaylist

internal class RenameAction(
    private val playlist: LocalPlaylist,
    private val renameTarget: MutableState<LocalPlaylist?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = playlist
    }
}
