/*
 * Maps an index to key(items[index]), so a list can serve index-based key callbacks.
 */
package dev.calnonex.offleash.ui.library

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
