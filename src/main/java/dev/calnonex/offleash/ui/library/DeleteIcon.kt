/*
 * Draws the standard delete icon, with an accessibility description built from the playlist's
 * name.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.calnonex.offleash.core.model.LocalPlaylist

@Composable
internal fun DeleteIcon(
    playlist: LocalPlaylist,
) {
        // The description is "Delete " joined to the name, so a playlist named Road trip reads
        // "Delete Road trip".
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete " + playlist.name,
        )
}
