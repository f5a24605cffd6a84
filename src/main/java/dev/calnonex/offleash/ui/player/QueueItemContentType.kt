package dev.calnonex.offleash.ui.player

import dev.calnonex.offleash.core.model.Track

private class QueueItemContentType(private val items: List<Track>) : (Int) -> Any? {
    // Queue items share no content type.
    override fun invoke(index: Int): Any? {
        // Indexing is kept so an out-of-range index still throws.
        items[index]
        return null
    }
}
