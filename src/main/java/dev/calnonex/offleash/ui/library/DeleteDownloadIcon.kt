/*
 * Draws the delete icon for one download row, with a content description that names the record's
 * track title, so each row's icon is announced with its own track.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.calnonex.offleash.data.DownloadRecord

internal class DeleteDownloadIcon(
    private val record: DownloadRecord,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Delete, contentDescription = "Delete download of ${record.track.title}")
    }
}
