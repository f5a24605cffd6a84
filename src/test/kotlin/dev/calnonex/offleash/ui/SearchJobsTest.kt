/*
 * Exercises the Search screen: debounced typing, a failed search and its retry, the Songs filter
 * with paging, a blank query, and survival across activity recreation. Each test opens Search from
 * a loaded Home, and the field getter finds the text input anew on each use. One test swaps the
 * shared server's failWhen predicate to log queries and fail searches, and the After step restores
 * a predicate that fails nothing.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.host.HostApp
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: Search. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val field get() = rule.onNode(hasSetTextAction())

    @Before
    fun openSearch() {
        rule.awaitHome()
        rule.onNodeWithText("Search").performClick()
    }

    @After
    fun serverUp() {
        HostApp.server.failWhen = { _, _ -> false }
    }

    @Test
    fun debouncedQueryRetryFilterAndLoadMore() {
        // A thread-safe list, since the predicate may be called off the test thread while the test
        // reads the list.
        val queries = CopyOnWriteArrayList<String>()
        var down = true
        // Records the query of every request body that has one, then fails only /search requests
        // while down is true.
        HostApp.server.failWhen = { path, body ->
            body?.get("query")?.jsonPrimitive?.content?.let(queries::add)
            down && path.endsWith("/search")
        }
        field.performTextInput("aur")
        // The two inputs land within the debounce window, so the partial text is never requested
        // on its own.
        field.performTextInput("ora")
        rule.awaitText("Couldn't reach YouTube Music — check your connection.")
        // Only the query the typing settled on was sent.
        assertEquals(listOf("aurora"), queries.distinct())

        down = false
        // Try again resends the same query, which now succeeds because down is false.
        rule.onNodeWithText("Try again").performClick()
        rule.awaitText("Aurora Vale")

        // Matching the click action finds the Songs filter chip and skips any plain Songs heading
        // among the results.
        val songs = rule.onNode(hasText("Songs") and hasClickAction())
        songs.performClick()
        // Past the debounce the filtered search has started, so the songs that show are its page.
        rule.mainClock.advanceTimeBy(500)
        rule.awaitText("Lantern Song")
        songs.assertIsSelected()
        // Reaching the end of the first page (five songs) loads the next one.
        rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToIndex(1)
        rule.awaitText("Salt and Silver")
    }

    @Test
    fun blankQueryGoesBackToThePrompt() {
        field.performTextInput("aurora")
        rule.awaitText("Aurora Vale")
        // Whitespace-only text counts as blank, so the results clear and the prompt returns.
        field.performTextReplacement("   ")
        rule.awaitText("Search for songs, albums, artists and playlists.")
        rule.onNodeWithText("Aurora Vale").assertDoesNotExist()
    }

    @Test
    fun queryAndResultsOutlastARecreatedScreen() {
        field.performTextInput("aurora")
        rule.awaitText("Aurora Vale")
        // A rotation recreates the screen around the surviving search; past the debounce it still
        // holds the query and its results.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(500)
        field.assert(hasText("aurora"))
        rule.awaitText("Aurora Vale")
    }
}
