/*
 * Adapts a key function that takes an index and a track into an index-only key lookup over items.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.core.model.Track

class LibraryItemKeyLambda(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
