package dev.calnonex.offleash.core.model

/**
 * A search filter pill; null [params] searches everything.
 */
data class SearchFilter(
    val label: String,
    val params: String?,
)
