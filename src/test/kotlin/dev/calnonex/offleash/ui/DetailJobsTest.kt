/*
 * Drives the album, artist and playlist pages end to end through MainActivity under Robolectric,
 * reaching each one from Home's Quick picks menus or from Search. Checks read both the screen and
 * the container's queue controller, whose queue and playback state show what the page's buttons
 * did. One playlist test makes the shared host server fail continuation requests, so the After
 * step puts back a predicate that fails nothing before the next test runs.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.host.AppRule
import dev.calnonex.offleash.host.HostApp
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import dev.calnonex.offleash.host.container
import dev.calnonex.offleash.host.driveUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6-8: the album, artist and playlist pages. */
@RunWith(RobolectricTestRunner::class)
class DetailJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read takes the queue state's current value rather than one captured when
     * the class was built.
     */
    private val queue get() = container.queueController.queueState.value

    @Before
    fun home() = rule.awaitHome()

    @After
    fun serverUp() {
        // HostApp.server outlives each test; without this reset, a failing predicate left by one
        // test would break requests in the next.
        HostApp.server.failWhen = { _, _ -> false }
    }

    /** Opens Quick picks' menu for [track] and picks [item]. */
    private fun fromMenuOf(track: String, item: String) {
        // The menu item is looked up only after this click opens the menu, and onNodeWithText
        // fails if the item's text matches more than one node.
        rule.onNodeWithContentDescription("More options for $track").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun albumPagePlaysShufflesAndOffersTheTrackMenu() {
        fromMenuOf("Northern Lights", "Go to album")
        rule.awaitText("Aurora Vale • 2021")
        rule.onNodeWithText("4 tracks").assertExists()

        // Repeat one holds each 3 s tone, so the album's queue does not give way to autoplay under the test.
        container.queueController.setRepeatMode(RepeatMode.ONE)
        rule.onNodeWithText("Play").performClick()
        assertTrue(driveUntil { container.queueController.playbackState.value.isPlaying })
        // Play queues the album in its listed order and starts at the first track.
        assertEquals(listOf("avNL01", "avNL02", "avNL03", "avNL04"), queue.tracks.map { it.videoId })
        assertEquals("avNL01", queue.currentTrack?.videoId)

        rule.scrollTo("Lantern Song")
        fromMenuOf("Lantern Song", "Play next")
        // With avNL01 playing, Play next on Lantern Song puts avNL04 straight after it, ahead of
        // avNL02.
        assertEquals("avNL04", queue.nextTrack?.videoId)

        rule.scrollTo("Shuffle")
        rule.onNodeWithText("Shuffle").performClick()
        assertTrue(queue.isShuffled)
        // Shuffle order is random, so only the set of ids is compared: the same four tracks, none
        // lost or added.
        assertEquals(setOf("avNL01", "avNL02", "avNL03", "avNL04"), queue.tracks.map { it.videoId }.toSet())
        assertTrue(driveUntil { container.queueController.playbackState.value.isPlaying })
    }

    @Test
    fun artistPageShowsItsHeaderAndSections() {
        fromMenuOf("Northern Lights", "Go to artist")
        rule.awaitText("Songs")
        // The name heading, apart from the rows and cards that also carry it.
        rule.onNode(hasText("Aurora Vale") and !hasClickAction()).assertExists()
        // performScrollToNode fails when no node matches, so scrolling to each heading is what
        // asserts that its section exists.
        listOf("Songs", "Albums", "Singles & EPs", "Featured on", "Fans might also like").forEach { rule.scrollTo(it) }
    }

    @Test
    fun playlistPageLoadsMoreAndRetriesAFailedPage() {
        rule.onNodeWithText("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("everything")
        rule.awaitText("Everything on Offleash")
        rule.onNodeWithText("Everything on Offleash").performClick()
        rule.awaitText("Offleash • 10 tracks")

        var down = true
        // The first page is requested without a continuation key, so only Load more requests fail;
        // the lambda reads down on every request.
        HostApp.server.failWhen = { _, body -> down && body?.containsKey("continuation") == true }
        rule.scrollTo("Load more")
        rule.onNodeWithText("Load more").performClick()
        rule.awaitText("Couldn't load more — retry")
        rule.onNodeWithText("Couldn't reach YouTube Music — check your connection.").assertExists()

        down = false
        rule.onNodeWithText("Couldn't load more — retry").performClick()
        // Static Hearts comes only with the continuation page, so its showing means the retry
        // succeeded.
        rule.awaitText("Static Hearts")
        rule.scrollTo("Sol y Sombra (Acoustic)")
        rule.onNodeWithText("Load more").assertDoesNotExist()
        // The header's count grew from 10 to 18 with the second page, and Load more is gone
        // because no further page remains.
        rule.scrollTo("Offleash • 18 tracks")
    }
}

/** Scrolls the screen's list until [text] shows. */
private fun AppRule.scrollTo(text: String) {
    // Requiring a vertical scroll range picks the screen's list and skips rows that scroll
    // sideways, which also offer scroll-to-index.
    onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performScrollToNode(hasText(text))
}
