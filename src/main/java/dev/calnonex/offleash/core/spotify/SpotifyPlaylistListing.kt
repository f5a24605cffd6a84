package dev.calnonex.offleash.core.spotify

/**
 * One playlist with its tracks.
 *
 * [totalCount] is Spotify's own statement of the playlist's size and [complete] whether [tracks]
 * covers it.
 */
data class SpotifyPlaylistListing(
    val name: String,
    val tracks: List<SpotifyTrackEntry>,
    val totalCount: Int?,
    val complete: Boolean,
)
