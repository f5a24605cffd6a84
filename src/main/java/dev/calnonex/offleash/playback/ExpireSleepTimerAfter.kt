package dev.calnonex.offleash.playback

import android.os.SystemClock

import kotlinx.coroutines.delay

/** After the requested minutes, expire the sleep timer if its current state says to pause. */
private suspend fun QueueController.expireSleepTimerAfter(state: SleepTimerState) {
    delay(state.requestedMinutes * 60_000L)
    // Uses the state as it is now, since it may have changed during the delay.
    if (sleepTimerShouldPause(_sleepTimerState.value, SystemClock.elapsedRealtime())) {
        expireSleepTimer()
    }
}
