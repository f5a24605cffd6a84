package dev.calnonex.offleash.host

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.MainActivity

/** The rule a job test runs the app with: `createAndroidComposeRule<MainActivity>()`. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val app: HostApp get() = ApplicationProvider.getApplicationContext()

val container: AppContainer get() = app.container

/** Waits until [text] shows somewhere on the screen. */
fun AppRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits past the splash until Home's first feed section from the replacement server shows. */
fun AppRule.awaitHome() {
    awaitText("Quick picks", timeoutMs = 60_000)
    waitUntil(60_000) { onAllNodesWithText("OFFLEASH").fetchSemanticsNodes().isEmpty() }
}
