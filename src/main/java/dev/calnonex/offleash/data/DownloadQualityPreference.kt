/*
 * Reads a stored tier name back into the enum; null, blank or unrecognised text falls back to
 * FOLLOW_STREAM.
 */
package dev.calnonex.offleash.data

/** User-selectable download tiers. */
enum class DownloadQualityPreference {
    FOLLOW_STREAM,
    LOW,
    BALANCED,
    HIGH;

    companion object {
        val DEFAULT: DownloadQualityPreference = FOLLOW_STREAM

        fun fromStored(raw: String?): DownloadQualityPreference =
            raw?.takeIf { it.isNotBlank() }
                ?.let {
                    try {
                        // valueOf is case-sensitive, so "low" becomes DEFAULT rather than LOW.
                        valueOf(it)
                    } catch (_: IllegalArgumentException) {
                        DEFAULT
                    }
                }
                ?: DEFAULT
    }
}
