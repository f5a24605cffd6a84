/*
 * Runs MainActivity and checks the About tab, Settings and Playback diagnostics through the
 * Compose UI. Each test waits for Home first, then taps visible texts. Results are checked on
 * screen, in stored preferences, in the activity Robolectric recorded as started, or in the shared
 * container's player and queue controller.
 */
package dev.calnonex.offleash.ui

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.data.AppPreferences
import dev.calnonex.offleash.data.DownloadQuality
import dev.calnonex.offleash.host.app
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import dev.calnonex.offleash.host.container
import dev.calnonex.offleash.host.driveUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 22-24: About, Settings and Playback diagnostics, reached from the About tab. */
@RunWith(RobolectricTestRunner::class)
class AboutJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for Home before tapping About, then for the About title, so later lookups don't run
     * before the screen has loaded.
     */
    private fun openAbout() {
        rule.awaitHome()
        rule.onNodeWithText("About").performClick()
        rule.awaitText("OffLeash Music")
    }

    /**
     * performScrollTo brings the node into view inside its scrolling container before the click.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * fetchSemanticsNodes returns the matches without asserting, so this helper can also check
     * that a text is gone.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aboutShowsVersionLicenceAndCreditsAndLeadsToSettingsAndDiagnostics() {
        openAbout()
        rule.onNodeWithText("Version 0.10.2").assertExists()
        rule.onNodeWithText("OkHttp — Apache License 2.0").assertExists()
        // The licence text appears after Read and goes away again after Hide.
        tap("Read the full license")
        rule.awaitText("GNU GENERAL PUBLIC LICENSE", substring = true)
        tap("Hide the full license")
        rule.waitUntil { !shows("GNU GENERAL PUBLIC LICENSE") }

        tap("Settings")
        rule.awaitText("Stream quality")
        // Back returns from Settings to About, where the diagnostics entry is tapped next.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        tap("Playback diagnostics")
        rule.awaitText("Playback service:", substring = true)
    }

    @Test
    fun batteryCardAsksForTheExemptionAndStaysAwayOnceDismissed() {
        openAbout()
        tap("Allow")
        // Allow starts the system battery-optimization request for this app's package, which
        // Robolectric records instead of showing.
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:${app.packageName}", asked.dataString)
        tap("Dismiss")
        rule.waitUntil { !shows("Allow background play") }
        // A fresh About screen reads the stored dismissal.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("About").performClick()
        rule.awaitText("OffLeash Music")
        assertFalse(shows("Allow background play"))
    }

    @Test
    fun settingsAreStoredAsTheyArePicked() {
        openAbout()
        tap("Settings")
        rule.awaitText("Stream quality")
        // Stream quality lists its choices first, download quality's follow.
        rule.onAllNodesWithText("High").onFirst().performScrollTo().performClick()
        rule.onAllNodesWithText("Low")[1].performScrollTo().performClick()
        tap("Audio versions in radio")
        tap("Download liked songs automatically")
        // Lets the clicks finish before a fresh AppPreferences reads what was stored.
        rule.waitForIdle()

        val stored = AppPreferences.fromContext(app)
        assertEquals(QualityPreference.HIGH, stored.getStreamQuality())
        assertEquals(DownloadQuality.LOW, stored.getDownloadQuality())
        assertTrue(stored.getAudioVersionInRadio())
        assertTrue(stored.getAutoDownloadLiked())
    }

    @Test
    fun testPlaybackReplaysTheLastTrackAsAFreshAttempt() {
        rule.awaitHome()
        // Tapping a Home track starts playback; driveUntil steps the main looper until the player
        // reports playing.
        rule.onAllNodesWithText("Midnight Transit").onFirst().performScrollTo().performClick()
        assertTrue(driveUntil { container.player.isPlaying })
        // Repeat one keeps each 3 s tone on, so neither track gives way to autoplay under the test.
        container.queueController.setRepeatMode(RepeatMode.ONE)

        rule.onNodeWithText("About").performClick()
        rule.awaitText("OffLeash Music")
        tap("Playback diagnostics")
        // Diagnostics shows the battery state and that the playback service is running.
        rule.awaitText("Battery: restricted (battery optimization on)")
        rule.onNodeWithText("Playback service: running").assertExists()
        // Kept from before the test run so the replayed queue can be compared with it.
        val track = container.queueController.queueState.value.currentTrack!!
        tap("Test playback")
        val queue = container.queueController.queueState
        // Test playback replaces the queue with just this track and plays it again; the
        // diagnostics then log the attempt with the track's id and title.
        assertTrue(driveUntil { container.player.isPlaying && queue.value.tracks == listOf(track) })
        rule.awaitText("attempt: test playback ${track.videoId} — ${track.title}", substring = true)
        rule.awaitText("player: STATE_READY", substring = true)
    }
}
