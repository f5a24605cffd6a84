/*
 * Robolectric tests that launch MainActivity and check three app-level behaviours. Session
 * commands must drive the queue, the notification permission must be requested on the first launch
 * only, and a crash must be written to the crash file with its link removed before it is passed
 * on. The companion puts a recording default handler in place before the class runs and restores
 * the JVM's handler afterwards; the crash test reads that recording.
 */
package dev.calnonex.offleash

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Player
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.data.CrashReporter
import dev.calnonex.offleash.host.app
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.container
import dev.calnonex.offleash.host.driveUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 25, 26 and 28: the media session, the notification permission and the crash report. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun mediaSessionControlsDriveTheQueue() {
        rule.awaitHome()
        // The controller is null or unconnected until the session connects, so the test waits
        // before taking it with !!.
        assertTrue(driveUntil { container.mediaController?.isConnected == true })
        val controller = container.mediaController!!
        val queue = container.queueController
        // onFirst is used because the title can match more than one node, and performScrollTo
        // makes sure the click lands on a visible row.
        rule.onAllNodesWithText("Midnight Transit").onFirst().performScrollTo().performClick()
        assertTrue(driveUntil { controller.isPlaying })
        // Repeat one, set through the session, keeps each 3 s tone on until the controller moves.
        controller.repeatMode = Player.REPEAT_MODE_ONE
        assertTrue(driveUntil { queue.queueState.value.repeatMode == RepeatMode.ONE })

        controller.pause()
        // Pause must reach both the queue's reported state and the player's playWhenReady.
        assertTrue(driveUntil { !queue.playbackState.value.isPlaying && !container.player.playWhenReady })
        controller.play()
        assertTrue(driveUntil { queue.playbackState.value.isPlaying })
        // The index is taken after play resumes, so seekToNext must land on exactly the next item
        // and keep playing.
        val before = queue.queueState.value.currentIndex
        controller.seekToNext()
        assertTrue(driveUntil { queue.queueState.value.currentIndex == before + 1 && controller.isPlaying })
    }

    @Test
    fun notificationPermissionIsAskedOnceOnly() {
        // The rule's launch is the first one, and it asked for exactly the notification
        // permission.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // The next launch finds the request made and leaves it.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(again.get()).lastRequestedPermission)
        again.pause().stop().destroy()
    }

    @Test
    fun anUncaughtExceptionIsWrittenToLastCrash() {
        val crash = IllegalStateException("stream failed at https://example.invalid/s?access_token=t0k3n")
        // join returns only after the thread has died, by which time the uncaught-exception
        // handler has run and written the file.
        Thread({ throw crash }, "loader").apply { start(); join() }

        val report = CrashReporter.read(CrashReporter.fileIn(app))!!
        assertTrue(report, "(thread: loader)" in report)
        assertTrue(report, "IllegalStateException: stream failed at [link removed]" in report)
        // The link's query, token included, must not survive in the report.
        assertFalse(report, "t0k3n" in report)
        assertEquals(listOf(crash), passedOn)
    }

    companion object {
        /**
         * The list lives in the companion because JUnit makes a new instance per test, while the
         * handler is installed once for the class.
         */
        private val passedOn = mutableListOf<Throwable>()
        private var jvmHandler: Thread.UncaughtExceptionHandler? = null

        /**
         * With no handler before it, CrashReporter's handler ends the process; this one, in place
         * before the app starts, is the previous handler it passes crashes on to.
         */
        @BeforeClass @JvmStatic
        fun keepTheJvmAlive() {
            jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        }

        /**
         * Restores the saved handler so later test classes in the same JVM get the original one.
         */
        @AfterClass @JvmStatic
        fun restore() = Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
    }
}
