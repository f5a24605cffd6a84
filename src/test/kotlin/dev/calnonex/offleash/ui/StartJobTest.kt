/*
 * Covers a cold start, from the splash to Home with its greeting, chips and feed, plus the date
 * window in which the Halloween splash skin is active.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import dev.calnonex.offleash.playback.HalloweenSplash
import dev.calnonex.offleash.playback.SplashGate
import dev.calnonex.offleash.ui.home.greetingForHour
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start, splash then Home. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    /** A cold start is a new process; Robolectric keeps the splash gate's process flags across tests. */
    @get:Rule(order = 0)
    val coldStart = object : ExternalResource() {
        // Rule order 0 runs this before the compose rule launches the activity; setBoolean with a
        // null receiver writes static fields, and clearing both flags makes the splash behave as
        // it would in a fresh process.
        override fun before() = listOf("shownThisProcess", "playbackHasHappened").forEach {
            SplashGate::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenHomeWithGreetingChipsAndFeed() {
        rule.awaitText("OFFLEASH")
        rule.awaitHome()
        // The expected greeting comes from the same hour function, so the check matches at
        // whatever hour the test runs.
        rule.onNodeWithText(greetingForHour(LocalTime.now().hour)).assertIsDisplayed()
        rule.onNodeWithText("Chill").assertIsDisplayed()
        rule.onNodeWithText("Afterglow City").assertIsDisplayed()
    }

    @Test
    fun halloweenSkinRunsFromOctoberThirtiethThroughNovemberFirst() {
        // The day before the window, its two ends and the day after, spread over two years, map to
        // false, true, true, false.
        val days = listOf(LocalDate.of(2024, 10, 29), LocalDate.of(2024, 10, 30), LocalDate.of(2025, 11, 1), LocalDate.of(2025, 11, 2))
        assertEquals(listOf(false, true, true, false), days.map(HalloweenSplash::isActiveOn))
    }
}
