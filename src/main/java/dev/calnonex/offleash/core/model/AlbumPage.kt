package dev.calnonex.offleash.core.model

/**
 * A full album: its header, an optional description and its tracks in order.
 */
data class AlbumPage(
    val album: AlbumSummary,
    /** The album's description, if there is one. */
    val description: String?,
    val tracks: List<Track>,
)
