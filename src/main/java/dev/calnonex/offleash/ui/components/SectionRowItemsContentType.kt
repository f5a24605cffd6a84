/*
 * Maps a list index to its item's content type through the wrapped function.
 */
package dev.calnonex.offleash.ui.components

internal class SectionRowItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
