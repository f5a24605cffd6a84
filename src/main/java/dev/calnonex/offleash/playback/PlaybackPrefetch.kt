package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

fun prefetchCandidate(
    current: Track?,
    next: Track?,
): Track? = next?.takeIf { it !== current }

/**
 * Time-to-end gate: due once at most [PREFETCH_LEAD_MS] of the track remain.
 */
fun prefetchDueByPosition(
    durationMs: Long,
    positionMs: Long,
): Boolean = durationMs > 0 && positionMs >= 0 && durationMs - positionMs in 0..PREFETCH_LEAD_MS

const val PREFETCH_LEAD_MS = 60_000L

/** Entry TTL in milliseconds. Inclusive: `ageMs == PREFETCH_MAX_AGE_MS` still fresh. */
const val PREFETCH_MAX_AGE_MS = 5 * 60_000L

fun prefetchConsumeVerdict(
    stashEntry: Track?,
    requested: Track,
    isRetry: Boolean,
    recoverySeekMs: Long,
    ageMs: Long,
): PrefetchConsume =
    when {
        isRetry || recoverySeekMs > 0 -> PrefetchConsume.RESOLVE_FRESH
        stashEntry == null || stashEntry !== requested -> PrefetchConsume.RESOLVE_FRESH
        ageMs !in 0..PREFETCH_MAX_AGE_MS -> PrefetchConsume.RESOLVE_FRESH
        else -> PrefetchConsume.TAKE
    }
