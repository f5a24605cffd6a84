package dev.calnonex.offleash.ui.library

// Default per-item lambda of a lazy items() call; it yields no value for any item.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to item position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
