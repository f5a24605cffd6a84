/*
 * Asks the container's playlist store to create a playlist with the given name, discarding the
 * returned record.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer

private suspend fun createLocalPlaylist(
    container: AppContainer,
    name: String,
) {
    container.localPlaylistStore.createPlaylist(
        name = name,
    )
}
