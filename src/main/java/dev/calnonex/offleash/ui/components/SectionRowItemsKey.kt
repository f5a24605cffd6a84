/*
 * Turns an index into the key the wrapped function gives its item.
 */
package dev.calnonex.offleash.ui.components

internal class SectionRowItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
