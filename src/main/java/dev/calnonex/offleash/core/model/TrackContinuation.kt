package dev.calnonex.offleash.core.model

/**
 * A further page of tracks and the token of the page after it.
 */
data class TrackContinuation(
    val tracks: List<Track>,
    val continuation: String?,
)
