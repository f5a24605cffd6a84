package dev.calnonex.offleash.host

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper in small steps until [done] holds or [timeoutMs] of real time passes. */
fun driveUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Lets the loading threads' real network I/O keep up with the fake clock.
        Thread.sleep(2)
    }
    return done()
}
