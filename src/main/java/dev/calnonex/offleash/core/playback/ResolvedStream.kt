package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.model.StreamInfo

/** The chosen stream plus an attribution of which Road served it and which were tried first. */
data class ResolvedStream(
    val info: StreamInfo,
    val servedByRoad: String,
    val attempts: List<RoadAttempt>,
)
