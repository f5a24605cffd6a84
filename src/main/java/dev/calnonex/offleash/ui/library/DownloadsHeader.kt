/*
 * Renders the top of the downloads list as items inside a lazy list: a title, a one-line summary,
 * a warning when the download store says its load recovered from corruption, and a clear-all
 * button. It reads downloadRecords.value during composition, so the header recomposes whenever
 * that state changes. The button does no clearing itself. It only sets the shared
 * showClearDownloads state to true, and whatever reads that state acts on it.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.data.DownloadRecord
import dev.calnonex.offleash.data.formatDownloadBytes
import dev.calnonex.offleash.data.summariseDownloads

// Header of the downloads section — a summary, an optional corruption-recovery notice, and
// a "Clear all" control.
internal class DownloadsHeader(
    private val container: AppContainer,
    private val downloadRecords: State<List<DownloadRecord>>,
    private val showClearDownloads: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Downloads",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Show how many downloads are ready to play and roughly how much space they take.
        val summary = remember(downloadRecords.value) {
            // Because remember is keyed on the record list, the summary is recomputed only when
            // the list changes. A file's size changing on disk while the list stays the same will
            // not refresh it. summariseDownloads gets a lambda that asks the download manager for
            // a record's file length.
            summariseDownloads(downloadRecords.value) { record -> container.downloadManager.fileLength(record) }
        }
        // Three cases. An empty list shows no summary line at all. If at least one record counts
        // as downloaded, the line shows the count and the formatted total bytes, for example "3
        // downloaded • …". If records exist but none count as downloaded, the placeholder text is
        // shown.
        val summaryText = when {
            downloadRecords.value.isEmpty() -> null
            summary.downloadedCount > 0 -> "${summary.downloadedCount} downloaded • " +
                "${formatDownloadBytes(summary.totalBytes)} on this device"
            else -> "Nothing fully downloaded yet"
        }
        summaryText?.let { text ->
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // If loading the download list had to recover from corruption, warn that some downloads
        // may be missing.
        if (container.downloadStore.loadRecoveredFromCorruption) {
            // This notice is not inside the isNotEmpty check, so it still appears when the list is
            // empty. The error colour sets it apart from the summary.
            Text(
                text = "Your download list couldn't be read completely, so some downloads may be missing. " +
                    "You can download any track again from its menu.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // "Clear all" opens the clear-downloads confirmation.
        if (downloadRecords.value.isNotEmpty()) {
            // The button is shown only when there is at least one record, so an empty list has no
            // clear control.
            TextButton(
                onClick = { showClearDownloads.value = true },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) {
                // The content description is null because the Text beside the icon already labels
                // the button.
                Icon(Icons.Default.Delete, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Clear all downloads, queue, and history")
            }
        }
    }
}
