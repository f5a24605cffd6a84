package dev.calnonex.offleash.playback

/**
 * The sleep-timer state.
 *
 * [deadlineMs] and [endOfTrack] are kept as separate fields so the UI can
 * render whichever is armed. [requestedMinutes] keeps the duration the user
 * picked rather than a recomputed remaining time.
 */
data class SleepTimerState(
    /** Absolute wall-clock deadline (epoch millis). Null unless a timed timer
     *  is armed. */
    val deadlineMs: Long? = null,
    /** True when the timer arms on the *end* of the current track. */
    val endOfTrack: Boolean = false,
    /** The minute duration the user requested. */
    val requestedMinutes: Int = 0,
) {
    /** True if any timer is armed. */
    val isArmed: Boolean get() = deadlineMs != null || endOfTrack
}
