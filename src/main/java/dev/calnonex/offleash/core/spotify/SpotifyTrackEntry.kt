package dev.calnonex.offleash.core.spotify

/** A Spotify-side track reference, enough to match against a provider catalog. */
data class SpotifyTrackEntry(
    val title: String,
    val artists: List<String>,
    val durationSeconds: Int,
)
