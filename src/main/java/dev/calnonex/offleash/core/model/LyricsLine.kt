/*
 * One line of lyrics text; startMs stays null when the line has no start time.
 */
package dev.calnonex.offleash.core.model

data class LyricsLine(
    val text: String,
    val startMs: Long? = null,
)
