package dev.calnonex.offleash.core.api

/** Scopes a request to account [authUser] and, for a brand channel, its [pageId]. */
data class BrowseDelegation(
    val authUser: Int,
    val pageId: String?,
)
