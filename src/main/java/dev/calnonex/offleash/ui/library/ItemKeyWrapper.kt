/*
 * Key function for track lists: passes each index and its track to the supplied key lambda.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.core.model.Track

internal class ItemKeyWrapper(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
