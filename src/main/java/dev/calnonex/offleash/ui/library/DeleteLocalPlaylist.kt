/*
 * Deletes a local playlist from the container's store, identified only by its id.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist

private suspend fun deleteLocalPlaylist(container: AppContainer, target: LocalPlaylist) {
    container.localPlaylistStore.deletePlaylist(target.id)
}
