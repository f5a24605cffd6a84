/*
 * Holds a cookie string with its pasted shape and pair count.
 */
package dev.calnonex.offleash.core.auth

data class NormalizedPaste(
    val cookieString: String,
    val shape: PastedCookieShape,
    val pairCount: Int,
)
