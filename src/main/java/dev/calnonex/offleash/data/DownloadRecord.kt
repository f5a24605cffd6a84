/*
 * Holds a track's download state and progress; fileName defaults from the track's videoId, and
 * videoId reads through to the track.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track

data class DownloadRecord(
    val track: Track,
    val state: DownloadState,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val fileName: String = downloadFileName(track.videoId),
    val mimeType: String? = null,
    val bitrate: Int? = null,
    val failureReason: String? = null,
    val updatedAtEpochMs: Long = 0L,
) {
    val videoId: String
        get() = track.videoId
}
