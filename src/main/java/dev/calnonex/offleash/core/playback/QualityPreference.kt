package dev.calnonex.offleash.core.playback

/**
 * Stream-quality preference. [HIGH] is the default of [PlaybackResolver.resolve].
 */
enum class QualityPreference {
    /**
     * Quality is part of the stream cache key, so each level caches separately.
     */
    LOW,

    BALANCED,

    HIGH,
}
