/*
 * Draws the standard edit icon as the rename glyph, with an accessibility description built from
 * the playlist's name.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.calnonex.offleash.core.model.LocalPlaylist

@Composable
internal fun RenameIcon(
    playlist: LocalPlaylist,
) {
        // The description is "Rename " joined to the name, so a playlist named Gym mix reads
        // "Rename Gym mix".
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Rename " + playlist.name,
        )
}
