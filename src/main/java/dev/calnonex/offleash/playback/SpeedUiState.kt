package dev.calnonex.offleash.playback

/** UI state for playback speed and pitch preservation. */
data class SpeedUiState(
    val speed: Float = 1.0f,
    val preservePitch: Boolean = true,
)
