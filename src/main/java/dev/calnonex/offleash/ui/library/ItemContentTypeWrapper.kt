/*
 * Content-type function for track lists: indexes the list, so a bad index throws, then returns
 * null.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.core.model.Track

internal class ItemContentTypeWrapper(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // bounds check
        return null
    }
}
