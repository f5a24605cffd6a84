package dev.calnonex.offleash.playback

/** Suggested minute options for the timed sleep timer. "End of current song"
 *  is set separately (see [sleepTimerEndOfTrack]). */
val SLEEP_TIMER_MINUTE_OPTIONS: List<Int> = listOf(5, 10, 15, 30, 45, 60)

/** A timed sleep timer that fires [minutes] from [nowMs]. */
fun sleepTimerTimed(minutes: Int, nowMs: Long): SleepTimerState =
    SleepTimerState(
        deadlineMs = nowMs + minutes.coerceAtLeast(1) * 60_000L,
        endOfTrack = false,
        requestedMinutes = minutes.coerceAtLeast(1),
    )

/** A timer that pauses at the end of the current track instead of a wall-clock
 *  time. */
fun sleepTimerEndOfTrack(): SleepTimerState =
    SleepTimerState(deadlineMs = null, endOfTrack = true, requestedMinutes = 0)

/** Milliseconds remaining until a timed timer fires; null when no deadline is set. */
fun sleepTimerRemainingMs(state: SleepTimerState, nowMs: Long): Long? =
    state.deadlineMs?.let { (it - nowMs).coerceAtLeast(0L) }

/** True once a timed timer's deadline has passed and it should pause playback. */
fun sleepTimerShouldPause(state: SleepTimerState, nowMs: Long): Boolean =
    state.deadlineMs != null && nowMs >= state.deadlineMs

/** True when the timer is set to stop at the end of the current track. */
fun sleepTimerShouldStopAtTrackEnd(state: SleepTimerState): Boolean = state.endOfTrack

/** Renders remaining time as `m:ss` for the active-timer readout, e.g. "4:07". */
fun formatSleepTimerRemaining(remainingMs: Long): String {
    // Rounds up to whole seconds so the readout reaches "0:00" only at zero: 246_200 ms gives 247
    // s, shown as "4:07", and 1 ms shows "0:01". Negative input is clamped to 0.
    val total = (remainingMs.coerceAtLeast(0L) + 999L) / 1000L
    // Minutes are not capped at 59, so 3_600_000 ms renders as "60:00".
    val minutes = total / 60L
    val seconds = total % 60L
    return "%d:%02d".format(minutes, seconds)
}
