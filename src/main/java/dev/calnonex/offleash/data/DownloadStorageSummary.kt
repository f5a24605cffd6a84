/*
 * Holds storage-use totals and per-state record counts for downloads.
 */
package dev.calnonex.offleash.data

data class DownloadStorageSummary(
    val totalBytes: Long,
    val downloadedCount: Int,
    val queuedCount: Int,
    val downloadingCount: Int,
    val failedCount: Int,
)
