package dev.calnonex.offleash.core.model

/**
 * One playable song. [thumbnailUrl] is the list-size artwork; [imageUrl] the
 * largest one, for the player's hero art.
 */
data class Track(
    val videoId: String,
    val title: String,
    val artists: List<String>,
    val artistId: String?,
    val album: String?,
    val albumId: String?,
    val durationSec: Int?,
    val thumbnailUrl: String?,
    val imageUrl: String?,
)
