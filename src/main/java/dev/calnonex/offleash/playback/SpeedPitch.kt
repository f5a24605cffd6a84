package dev.calnonex.offleash.playback

/** A playback speed and pitch pair. */
data class SpeedPitch(val speed: Float, val pitch: Float)
