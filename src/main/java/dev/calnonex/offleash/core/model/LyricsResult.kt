/*
 * Either found lyrics lines with a source string, or an unavailable result that carries a reason.
 */
package dev.calnonex.offleash.core.model

sealed interface LyricsResult {
    data class Found(
        val lines: List<LyricsLine>,
        val source: String,
    ) : LyricsResult
    data class Unavailable(val reason: String) : LyricsResult
}
