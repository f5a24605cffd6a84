package dev.calnonex.offleash.core.playback

/** One Road tried while resolving a video, with a one-line verdict. */
data class RoadAttempt(val road: String, val outcome: String)
