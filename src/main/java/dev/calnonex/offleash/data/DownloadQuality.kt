package dev.calnonex.offleash.data

/**
 * App download fidelity tier.
 */
enum class DownloadQuality {
    /**
     * Same names in the same order as DownloadQualityPreference; keep the two in step.
     */
    FOLLOW_STREAM,
    LOW,
    BALANCED,
    HIGH,
}
