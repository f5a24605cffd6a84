/*
 * Tests the playback rules as plain functions of their inputs. These cover PlayQueue stepping,
 * repeat, shuffle and insertion, the player-error recovery decision and sleep-timer arithmetic.
 * They also cover radio and autoplay queue building and which lyric line is current. Each rule is
 * called directly with literal values instead of through a player. The queue tests seed Random, so
 * the shuffle order is the same on every run.
 */
package dev.calnonex.offleash.playback

import android.app.Application
import dev.calnonex.offleash.core.model.LyricsLine
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.PlayQueue
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.FALLBACK_TO_STREAM
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.RE_RESOLVE_IO
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.RE_RESOLVE_REFUSED
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.SKIP_TO_NEXT
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.SURFACE_ERROR
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric: kotlin.random.Random reads android.os.Build when android-all is on the class
// path, and on the plain JVM that poisons Build for the Robolectric tests sharing the JVM.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackRulesTest {

    /**
     * Tracks differ only in id and title, so each check depends on which track is returned.
     */
    private fun track(id: String) = Track(id, "Title $id", listOf("Artist"), null, null, null, 180, null, null)

    private val a = track("a")
    private val b = track("b")
    private val c = track("c")

    @Test
    fun queueStepsLinearlyRepeatsAllAndWalksHistoryBack() {
        val q = PlayQueue(Random(1))
        q.setQueue(listOf(a, b, c), 0)
        // Without repeat, stepping past the last track returns null; once repeat is ALL, the track
        // after c is a again.
        assertEquals(listOf(b, c, null), listOf(q.next(), q.next(), q.next()))
        q.repeatMode = RepeatMode.ALL
        assertEquals(a, q.peekNext())
        assertEquals(a, q.next())
        // previous walks back along what was heard; next then re-walks forward.
        assertEquals(listOf(c, b), listOf(q.previous(), q.previous()))
        assertEquals(c, q.next())
    }

    @Test
    fun shuffleDrawsEveryOtherTrackOnceThenStopsUnlessRepeatAll() {
        val tracks = listOf("a", "b", "c", "d", "e").map(::track)
        val q = PlayQueue(Random(7))
        // Starts at index 2 with shuffle on. Four next calls draw each of the other four tracks
        // once, each matching what peekNext predicted. A fifth call gives null until repeat ALL
        // starts a new round whose first pick is not the last pick of the old one.
        q.setQueue(tracks, 2)
        q.shuffle = true
        val round = List(4) { q.peekNext().also { peeked -> assertEquals(peeked, q.next()) } }
        assertEquals((tracks - tracks[2]).toSet(), round.toSet())
        assertNull(q.next())
        q.repeatMode = RepeatMode.ALL
        val wrapped = q.next()
        assertTrue(wrapped != null && wrapped !== round.last())
    }

    @Test
    fun insertNextPlaysRightAfterTheCurrentAndAppendGoesToTheEnd() {
        val q = PlayQueue(Random(3))
        // On an empty queue an added track becomes the sole, current track.
        q.append(a)
        assertEquals(a, q.current())
        q.append(b)
        // insertNext puts c right after the current a, ahead of b, which was appended earlier.
        q.insertNext(c)
        assertEquals(listOf(a, c, b), q.tracks)
        assertEquals(c, q.next())

        q.setQueue(listOf(a, b, c), 0)
        // With shuffle on, the inserted track still plays next instead of joining the random draw.
        q.shuffle = true
        val x = track("x")
        q.insertNext(x)
        assertEquals(x, q.next())
    }

    @Test
    fun playerErrorRecoveryFollowsTheBudgets() {
        fun decide(code: Int, status: Int? = null, local: Boolean = false, fallbackUsed: Boolean = false,
                   refusedUsed: Boolean = false, ioAttempts: Int = 0, hasNext: Boolean = true, skips: Int = 0) =
            playerErrorRecoveryDecision(code, status, local, fallbackUsed, refusedUsed, ioAttempts, hasNext, skips, 3)
        // Code 4001 on a local file first falls back to the stream; once that fallback has been
        // used, the error is surfaced.
        assertEquals(FALLBACK_TO_STREAM, decide(4001, local = true))
        assertEquals(SURFACE_ERROR, decide(4001, local = true, fallbackUsed = true))
        // HTTP 403 gets one re-resolve as a refused stream; after that it is handled like other
        // I/O failures.
        assertEquals(RE_RESOLVE_REFUSED, decide(2004, status = 403))
        assertEquals(RE_RESOLVE_IO, decide(2004, status = 403, refusedUsed = true))
        // I/O re-resolves go on while attempts are below MAX_STREAM_RECOVERY_ATTEMPTS; at the
        // limit the player skips to the next track.
        assertEquals(RE_RESOLVE_IO, decide(2001, ioAttempts = MAX_STREAM_RECOVERY_ATTEMPTS - 1))
        assertEquals(SKIP_TO_NEXT, decide(2001, ioAttempts = MAX_STREAM_RECOVERY_ATTEMPTS, skips = 1))
        // The cascade stops once every other queue entry has been skipped, or with no next track.
        assertEquals(SURFACE_ERROR, decide(2001, ioAttempts = MAX_STREAM_RECOVERY_ATTEMPTS, skips = 2))
        assertEquals(SURFACE_ERROR, decide(2001, ioAttempts = MAX_STREAM_RECOVERY_ATTEMPTS, hasNext = false))
        // A non-I/O error (decoding) is surfaced at once.
        assertEquals(SURFACE_ERROR, decide(4003))
    }

    @Test
    fun sleepTimerExpiresAtItsDeadlineAndEndOfTrackNeverByClock() {
        // Ten minutes armed at 1000 ms gives a deadline of 601000 ms. 600000 ms remain at the
        // start, 600999 doesn't pause, 601000 does, and time past the deadline reports 0, not a
        // negative value.
        val armed = sleepTimerTimed(10, nowMs = 1_000L)
        assertEquals(600_000L, sleepTimerRemainingMs(armed, 1_000L))
        assertFalse(sleepTimerShouldPause(armed, 600_999L))
        assertTrue(sleepTimerShouldPause(armed, 601_000L))
        assertEquals(0L, sleepTimerRemainingMs(armed, 700_000L))
        // 246200 ms is 4 min 6.2 s, and the partial second rounds up to 4:07.
        assertEquals("4:07", formatSleepTimerRemaining(246_200L))

        // The end-of-track timer is armed but has no deadline, so no clock time pauses it, not
        // even Long.MAX_VALUE; a default SleepTimerState is unarmed.
        val endOfTrack = sleepTimerEndOfTrack()
        assertTrue(endOfTrack.isArmed && sleepTimerShouldStopAtTrackEnd(endOfTrack))
        assertFalse(sleepTimerShouldPause(endOfTrack, Long.MAX_VALUE))
        assertFalse(SleepTimerState().isArmed)
    }

    @Test
    fun radioPutsTheSeedFirstAndDropsRepeats() {
        val d = track("d")
        // The seed a comes first, and the repeated a and the second b are dropped; the rest keep
        // their order.
        assertEquals(listOf(a, b, c, d), buildRadioQueue(a, listOf(b, a, c, track("b"), d), false))
        // The autoplay continuation also leaves out what is queued and recently played.
        assertEquals(listOf(d), autoplayContinuation(a, listOf(b, a, c, d, d), setOf("b"), setOf("c")))
    }

    @Test
    fun lyricsCurrentLineIsTheLatestStartedTimedLine() {
        val lines = listOf(LyricsLine("one", 0L), LyricsLine("untimed"), LyricsLine("two", 5_000L), LyricsLine("three", 9_000L))
        assertEquals(listOf(-1, 0, 2, 2, 3), listOf(-1L, 4_999L, 5_000L, 8_999L, 60_000L).map { currentLyricsIndex(lines, it) })
        // A mix of timed and untimed lines counts as synced; a list with only an untimed line does
        // not.
        assertTrue(lyricsAreSynced(lines))
        assertFalse(lyricsAreSynced(listOf(LyricsLine("plain"))))
    }
}
