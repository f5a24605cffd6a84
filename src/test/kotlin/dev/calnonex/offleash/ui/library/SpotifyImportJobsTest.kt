/*
 * Drives importing a playlist from a Spotify link, either entered in the Library or arriving
 * through a share intent. With no AppRule, the test launches MainActivity itself through
 * ActivityScenario and an empty compose rule, so it keeps its own awaitText and waits out the
 * splash. One test holds the second search request on a latch to catch the progress text
 * mid-import; the After step restores the server's predicate and closes the scenario.
 */
package dev.calnonex.offleash.ui.library

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.host.HostApp
import dev.calnonex.offleash.host.app
import dev.calnonex.offleash.host.container
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 20: importing a Spotify playlist (stubs/catalogue.json's "spotifyPlaylists"). */
@RunWith(RobolectricTestRunner::class)
class SpotifyImportJobsTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches rather than starting
     * one itself.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Set by launch; each test must call launch, because close reads this field after the test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts MainActivity as the launcher or a share would, and waits past the splash until [shows] shows. */
    private fun launch(shows: String, intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        awaitText(shows, timeoutMs = 60_000)
        // The splash is gone once no OFFLEASH text remains; waiting for this keeps later lookups
        // from hitting splash nodes.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("OFFLEASH").fetchSemanticsNodes().isEmpty() }
    }

    @After fun close() {
        HostApp.server.failWhen = { _, _ -> false }
        scenario.close()
    }

    @Test
    fun importFromLibraryShowsProgressReportAndOpensThePlaylist() {
        // The second song search waits, so the progress shows "1 of 6" until it is let go.
        val searches = AtomicInteger()
        val gate = CountDownLatch(1)
        // Counts search requests: the second one blocks the server on the latch for up to 30 s,
        // and none fail because the predicate returns false.
        HostApp.server.failWhen = { path, _ ->
            if (path.endsWith("/search") && searches.incrementAndGet() == 2) gate.await(30, TimeUnit.SECONDS)
            false
        }
        launch("Quick picks")
        rule.onNodeWithText("Library").performClick()
        awaitText("Your playlists")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Import playlist"))
        rule.onNodeWithText("Import playlist").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("https://open.spotify.com/playlist/4offleashPublicMix2024")
        rule.onNodeWithText("Import").performClick()
        // While the second search waits, only the first of the six songs has been looked up, so
        // the progress shows 1 of 6.
        awaitText("Finding your songs… 1 of 6")
        gate.countDown()

        // Four songs matched and two did not, which accounts for all six.
        awaitText("Imported 4 new songs.")
        rule.onNodeWithText("Road Trip Mix").assertExists()
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Paper Moon Motel"))
        rule.onNodeWithText("Couldn't match 2 songs on YouTube Music").assertExists()
        rule.onNodeWithText("Ocean Static").assertExists()
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Open playlist"))
        rule.onNodeWithText("Open playlist").performClick()
        awaitText("4 tracks")
        val imported = container.localPlaylistStore.playlists.value.single()
        assertEquals("Road Trip Mix", imported.name)
        // The new local playlist keeps the imported playlist's name and holds the matched tracks
        // in this order.
        assertEquals(listOf("nhAC01", "avNL02", "msSS01", "lbSP01"), imported.tracks.map { it.videoId })
    }

    @Test
    fun sharedLinkOfPrivatePlaylistAndABadLinkAreRefused() {
        // A shared text with the link inside it opens straight onto the import screen, with the
        // link already taken from that text.
        launch(
            "Import from Spotify",
            Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Listen: https://open.spotify.com/playlist/7offleashPrivateList01?si=abc"),
        )
        rule.onNodeWithText("Import").performClick()
        // This is a substring match because the message goes on past this opening.
        awaitText("That playlist isn't public", substring = true)

        rule.onNodeWithText("Try again").performClick()
        // An album link is refused as not being a playlist link.
        rule.onNode(hasSetTextAction()).performTextReplacement("https://open.spotify.com/album/4offleashPublicMix2024")
        rule.onNodeWithText("Import").performClick()
        awaitText("That doesn't look like a Spotify playlist link", substring = true)
        // Neither attempt created a local playlist.
        assertEquals(emptyList<Any>(), container.localPlaylistStore.playlists.value)
    }
}
