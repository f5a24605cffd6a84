package dev.calnonex.offleash.core.model

/**
 * An album header — just enough to head a page. [year] is kept as the raw
 * string.
 */
data class AlbumSummary(
    val browseId: String,
    val title: String,
    val artist: String?,
    val year: String?,
    val thumbnailUrl: String?,
)
