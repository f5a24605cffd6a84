/*
 * A zero-argument callback that plays the playlist's full track list from the stored index. A row
 * can bind its own position once and hand the callback on as a plain click action.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist

internal class LocalPlaylistPlayFromTrack(
    private val container: AppContainer,
    private val playlist: LocalPlaylist,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        container.queueController.playTracks(playlist.tracks, index)
    }
}
