package dev.calnonex.offleash.core.model

/**
 * A search page: its sections, the filter row and the next page's token.
 */
data class SearchResults(
    val sections: List<Section>,
    val filters: List<SearchFilter>,
    val continuation: String?,
)
