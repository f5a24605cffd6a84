/*
 * Key function that returns null for any item and ignores its argument.
 */
package dev.calnonex.offleash.ui.components

internal object SectionRowItemsNullKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
