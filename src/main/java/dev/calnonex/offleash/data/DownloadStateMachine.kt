package dev.calnonex.offleash.data

/**
 * The legal download state transitions, as an executable table. [transition] refuses
 * the rest loudly instead of letting a corrupt record be written.
 */
object DownloadStateMachine {

    /**
     * Every state may move to itself, so a record can be rewritten in place. DONE can only be
     * requeued, and DONE is reachable only from DOWNLOADING.
     */
    private val ALLOWED: Map<DownloadState, Set<DownloadState>> =
        mapOf(
            DownloadState.QUEUED to setOf(DownloadState.QUEUED, DownloadState.DOWNLOADING, DownloadState.FAILED),
            DownloadState.DOWNLOADING to
                setOf(
                    DownloadState.QUEUED,
                    DownloadState.DOWNLOADING,
                    DownloadState.DONE,
                    DownloadState.FAILED,
                ),
            DownloadState.DONE to setOf(DownloadState.QUEUED, DownloadState.DONE),
            DownloadState.FAILED to setOf(DownloadState.QUEUED, DownloadState.DOWNLOADING, DownloadState.FAILED),
        )

    /**
     * A state absent from the table yields false rather than throwing.
     */
    fun canTransition(
        from: DownloadState,
        to: DownloadState,
    ): Boolean = ALLOWED[from]?.contains(to) == true

    /**
     * The record that follows [record] under [toState], or a loud [IllegalArgumentException]
     * for an illegal transition. [failureReason] is honoured only for [DownloadState.FAILED];
     * any other target clears it.
     */
    fun transition(
        record: DownloadRecord,
        toState: DownloadState,
        downloadedBytes: Long = record.downloadedBytes,
        totalBytes: Long? = record.totalBytes,
        mimeType: String? = record.mimeType,
        bitrate: Int? = record.bitrate,
        failureReason: String? = null,
        updatedAtEpochMs: Long = record.updatedAtEpochMs,
    ): DownloadRecord {
        require(canTransition(record.state, toState)) {
            "illegal download transition ${record.state} -> $toState for ${record.videoId}"
        }
        // Checked after legality, so an illegal move is reported first; a blank reason counts as
        // missing.
        require(toState != DownloadState.FAILED || !failureReason.isNullOrBlank()) {
            "a FAILED download must name its failure"
        }
        // Omitted arguments keep the record's values, except failureReason, which defaults to
        // null.
        return record.copy(
            state = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = if (toState == DownloadState.FAILED) failureReason else null,
            updatedAtEpochMs = updatedAtEpochMs,
        )
    }
}
