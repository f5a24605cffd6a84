package dev.calnonex.offleash.playback

/**
 * Bounded re-resolve retries on I/O player errors before skipping or surfacing.
 * [isIoPlayerError] classifies the I/O band below Media3's ERROR_CODE_PARSING_* codes.
 */
const val MAX_STREAM_RECOVERY_ATTEMPTS = 3

/**
 * What to do about a player error, given the error facts plus how often this track has already
 * been recovered.
 */
fun playerErrorRecoveryDecision(
    errorCode: Int,
    httpStatus: Int?,
    isLocalPlayback: Boolean,
    localFallbackUsed: Boolean,
    refusedRetryUsed: Boolean,
    ioRecoveryAttempts: Int,
    hasNextTrack: Boolean,
    cascadeSkips: Int = 0,
    /** Full queue size. */
    queueSize: Int = Int.MAX_VALUE,
): PlayerErrorRecoveryAction =
    when {
        isLocalPlayback && !localFallbackUsed -> PlayerErrorRecoveryAction.FALLBACK_TO_STREAM
        isLocalPlayback -> PlayerErrorRecoveryAction.SURFACE_ERROR
        httpStatus == 403 && !refusedRetryUsed -> PlayerErrorRecoveryAction.RE_RESOLVE_REFUSED
        isIoPlayerError(errorCode) && ioRecoveryAttempts < MAX_STREAM_RECOVERY_ATTEMPTS ->
            PlayerErrorRecoveryAction.RE_RESOLVE_IO
        isIoPlayerError(errorCode) && hasNextTrack && cascadeSkips < queueSize - 1 ->
            PlayerErrorRecoveryAction.SKIP_TO_NEXT
        else -> PlayerErrorRecoveryAction.SURFACE_ERROR
    }

/** A player error is stale while a resolve is in flight. */
fun playerErrorIsStale(resolveInFlight: Boolean): Boolean = resolveInFlight

fun isIoPlayerError(errorCode: Int): Boolean =
    errorCode in 2000 until 3000
