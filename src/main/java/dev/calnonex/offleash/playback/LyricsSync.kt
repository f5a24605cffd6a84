package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.LyricsLine

/**
 * Pure synced-lines helpers, extracted so the karaoke active-line math and the synced/plain
 * decision are unit-testable on the plain JVM (no Android types).
 */

/**
 * Index of the line to highlight at [positionMs], or `-1` if nothing has started yet. The line is
 * the one with the latest [LyricsLine.startMs] at or before [positionMs] (on ties, the last such
 * line); lines with no timing are skipped. The input order is not assumed to be sorted.
 */
fun currentLyricsIndex(lines: List<LyricsLine>, positionMs: Long): Int {
    var best = -1
    // Starting at Long.MIN_VALUE lets any timed line at or before positionMs qualify, including
    // negative start times.
    var bestStart = Long.MIN_VALUE
    lines.forEachIndexed { index, line ->
        val start = line.startMs ?: return@forEachIndexed
        // Using >= lets later lines win ties; starts 0, 5000, 5000 at position 6000 give index 2.
        // A line starting after positionMs never qualifies, even if it comes earlier in the list.
        if (start <= positionMs && start >= bestStart) {
            best = index
            bestStart = start
        }
    }
    return best
}

/**
 * True when the lines carry ANY timing — the synced karaoke state vs the plain fallback.
 */
fun lyricsAreSynced(lines: List<LyricsLine>): Boolean = lines.any { it.startMs != null }
