/*
 * Maps a list index to its section's key by applying key to items[p1].
 */
package dev.calnonex.offleash.ui.detail

import dev.calnonex.offleash.core.model.Section

private class ArtistSectionsKeyAt(
    private val key: (Section) -> Any,
    private val items: List<Section>,
) : (Int) -> Any {

    override fun invoke(p1: Int): Any =
        key(items[p1])
}
