/*
 * Copies a download record into a serializable form and rebuilds a record from it on import. The
 * companion's from stores the state as its enum name, and toRecord reverses the copy while
 * repairing values a valid record could not hold.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

/**
 * The serializable field-copy of a [DownloadRecord].
 *
 * [state] is the enum name ("DONE", "FAILED"); an unknown enum name degrades to
 * [DownloadState.FAILED] on import.
 */
@Serializable
data class DownloadRecordDto internal constructor(
    val track: TrackDto,
    val state: String,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val fileName: String,
    val mimeType: String? = null,
    val bitrate: Int? = null,
    val failureReason: String? = null,
    val updatedAtEpochMs: Long = 0,
) {
    companion object {
        fun from(record: DownloadRecord): DownloadRecordDto =
            DownloadRecordDto(
                track = TrackDto.from(record.track),
                state = record.state.name,
                downloadedBytes = record.downloadedBytes,
                totalBytes = record.totalBytes,
                fileName = record.fileName,
                mimeType = record.mimeType,
                bitrate = record.bitrate,
                failureReason = record.failureReason,
                updatedAtEpochMs = record.updatedAtEpochMs,
            )
    }

    fun toRecord(): DownloadRecord {
        val importedState =
            try {
                // valueOf matches the exact enum name, so a differently cased name such as "done"
                // throws and falls through to FAILED.
                DownloadState.valueOf(state)
            } catch (e: IllegalArgumentException) {
                DownloadState.FAILED
            }
        // Negative byte counts are repaired: a downloadedBytes of -5 becomes 0, and a totalBytes
        // of -1 becomes null.
        return DownloadRecord(
            track = track.toTrack(),
            state = importedState,
            downloadedBytes = downloadedBytes.coerceAtLeast(0),
            totalBytes = totalBytes?.takeIf { it >= 0 },
            // A blank, path-like or partial-file name falls back to the derived name.
            fileName = fileName.takeIf {
                // Either separator rejects a name, so "a/b.m4a" falls back, and "Song.PART" does
                // too because the suffix check ignores case.
                fun suspicious(name: String): Boolean =
                    name.isBlank() || name == "." || name == ".." ||
                        name.contains('/') || name.contains('\\') || name.endsWith(".part", ignoreCase = true)

                !suspicious(it)
            } ?: downloadFileName(track.videoId),
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason =
                if (importedState == DownloadState.FAILED) {
                    // DownloadStateMachine.transition refuses a FAILED target without a non-blank
                    // reason, and this holds imported FAILED records to that rule.
                    failureReason?.takeIf { it.isNotBlank() } ?: "DownloadFailed: the earlier failure was not recorded"
                } else {
                    failureReason
                },
            updatedAtEpochMs = updatedAtEpochMs,
        )
    }
}
