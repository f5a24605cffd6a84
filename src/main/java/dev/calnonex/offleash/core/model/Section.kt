package dev.calnonex.offleash.core.model

/**
 * One shelf of a feed; a null [title] is a headerless run of items.
 */
data class Section(
    val title: String?,
    val items: List<FeedItem>,
)
