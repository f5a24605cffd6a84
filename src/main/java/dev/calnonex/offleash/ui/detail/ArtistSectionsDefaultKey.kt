/*
 * Returns null for every argument, so it supplies no key.
 */
package dev.calnonex.offleash.ui.detail

private object ArtistSectionsDefaultKey : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? = null
}
