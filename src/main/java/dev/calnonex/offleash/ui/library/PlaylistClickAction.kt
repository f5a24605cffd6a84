/*
 * A zero-argument callback that passes its playlist's id to the supplied onPlaylistClick function.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.core.model.LocalPlaylist

internal class PlaylistClickAction(
    private val onPlaylistClick: (String) -> Unit,
    private val playlist: LocalPlaylist,
) : () -> Unit {
    override fun invoke() {
        onPlaylistClick(playlist.id)
    }
}
