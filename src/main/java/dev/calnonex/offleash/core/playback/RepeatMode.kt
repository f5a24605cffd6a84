package dev.calnonex.offleash.core.playback

/** What to do when playback reaches the end of its list. */
enum class RepeatMode { OFF, ALL, ONE }
