/*
 * Supplies a content type for each list index, and every index yields null.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.core.model.Track

class LibraryItemContentTypeLambda(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Out-of-range indices throw here instead of quietly returning null.
        items[i]
        return null
    }
}
