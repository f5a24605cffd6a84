/*
 * Turns a per-item content-type lambda into an index lookup over a fixed list; out-of-range
 * indexes throw.
 */
package dev.calnonex.offleash.ui.library

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
