package dev.calnonex.offleash.core.model

/**
 * A playlist's first page: header, tracks and the [continuation] token of the
 * next page, null when there is none.
 */
data class PlaylistPage(
    val title: String,
    val author: String?,
    val thumbnailUrl: String?,
    val tracks: List<Track>,
    val continuation: String?,
)
