/*
 * Wraps a key function so callers pass only an index; the track is looked up in items at that
 * index.
 */
package dev.calnonex.offleash.ui.player

import dev.calnonex.offleash.core.model.Track

private class QueueItemKey(private val key: (Int, Track) -> Any, private val items: List<Track>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
