package dev.calnonex.offleash.core.model

/**
 * A search filter pill; null [params] searches everything. Serializable, so the search screen can
 * save the selected one.
 */
data class SearchFilter(
    val label: String,
    val params: String?,
) : java.io.Serializable
