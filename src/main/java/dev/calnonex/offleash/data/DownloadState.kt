package dev.calnonex.offleash.data

/**
 * Where one video id stands in the offline-download lifecycle.
 */
enum class DownloadState {
    /**
     * Exported by name; a renamed constant imports as FAILED.
     */
    QUEUED,
    DOWNLOADING,
    DONE,
    FAILED,
}
