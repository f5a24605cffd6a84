/*
 * Holds an artist's browse id and name, with an optional thumbnail URL and detail text.
 */
package dev.calnonex.offleash.core.model

data class ArtistSummary(
    val browseId: String,
    val name: String,
    val thumbnailUrl: String?,
    val detail: String?,
)
