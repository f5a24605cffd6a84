/*
 * Drives QueueController with a real ExoPlayer under Robolectric and a YoutubeiClient whose
 * transport throws IOException on every request. It also gets a RecentsStore in the app's files
 * directory. Only behaviour that needs no network is checked: how queue edits show in queueState,
 * and how a timed sleep timer pauses the player as the main looper's clock moves. The player is
 * released after each test.
 */
package dev.calnonex.offleash.playback

import android.app.Application
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import dev.calnonex.offleash.core.api.HttpResponse
import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.RecentsStore
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** QueueController on a real ExoPlayer, with no server: only what needs no stream. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QueueControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val player = ExoPlayer.Builder(app).build()
    /**
     * Each request fails with IOException, so nothing here can depend on a server answer.
     */
    private val offline = object : HttpTransport {
        override fun get(url: String, headers: Map<String, String>): HttpResponse = throw IOException("offline")
        override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse = throw IOException("offline")
        override fun postForm(url: String, headers: Map<String, String>, formBody: String): HttpResponse = throw IOException("offline")
    }
    private val controller = QueueController(app, YoutubeiClient(offline), player, RecentsStore(File(app.filesDir, "recents.json")))

    private fun track(id: String) = Track(id, "Title $id", listOf("Artist"), null, null, null, 180, null, null)

    @After
    fun release() = player.release()

    @Test
    fun addToQueueSeedsAnEmptyQueueAndPlayNextGoesRightAfterTheCurrent() {
        val (a, b, c) = listOf("a", "b", "c").map(::track)
        // The first add seeds the empty queue and makes a current; playNext then puts b between a
        // and c, which was added later.
        controller.addToQueue(a)
        controller.addToQueue(c)
        controller.playNext(b)
        val queue = controller.queueState.value
        assertEquals(listOf(a, b, c), queue.tracks)
        assertEquals(a, queue.currentTrack)
        assertEquals(b, queue.nextTrack)
    }

    @Test
    fun timedSleepTimerPausesPlaybackWhenItRunsOut() {
        // play() sets playWhenReady even with nothing loaded, and that flag is what the timer is
        // seen to clear.
        player.play()
        controller.setSleepTimerMinutes(1)
        assertTrue(controller.sleepTimerState.value.isArmed)
        // idleFor moves Robolectric's main-looper clock. At 59 s of a one-minute timer the player
        // still wants to play; at 61 s it is paused, the timer is disarmed and the countdown is
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(player.playWhenReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(player.playWhenReady)
        assertFalse(controller.sleepTimerState.value.isArmed)
        assertEquals(null, controller.sleepTimerCountdownMs.value)
    }
}
