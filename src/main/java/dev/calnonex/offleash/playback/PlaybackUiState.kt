package dev.calnonex.offleash.playback

/**
 * Live playback state for the UI. [isResolving] is true while a track resolves.
 */
data class PlaybackUiState(
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isBuffering: Boolean = false,
    val isResolving: Boolean = false,
)
