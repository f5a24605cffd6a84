package dev.calnonex.offleash.core.model

/**
 * browseId builds the "playlist:" key in FeedItem.stableKey. [count] is the
 * number of songs, when the byline gives one.
 */
data class PlaylistSummary(
    val browseId: String,
    val title: String,
    val author: String?,
    val count: Int?,
    val thumbnailUrl: String?,
)
