package dev.calnonex.offleash.core.model

/**
 * An artist's page: name, optional thumbnail and its typed sections.
 */
data class ArtistPage(
    val name: String,
    val thumbnailUrl: String?,
    val sections: List<Section>,
)
