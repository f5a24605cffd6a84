/*
 * Checks Home's genre chips, the Charts screen and the Moods & Genres flow through MainActivity,
 * with each test starting from a loaded Home. Assertions wait for text with awaitText, then scroll
 * the vertical list to prove that later sections exist.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.host.AppRule
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2-4: Home's chips, Charts, Moods & genres. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun home() = rule.awaitHome()

    @Test
    fun chipReloadsTheFeedAndPickingItAgainClearsIt() {
        // Picking a chip swaps the whole feed: its own sections appear and the default Quick picks
        // section goes away.
        rule.onNodeWithText("Chill").performClick()
        rule.awaitText("Chill playlists")
        rule.onNodeWithText("Chill").assertIsSelected()
        rule.onNodeWithText("Quick picks").assertDoesNotExist()

        // A second click on the selected chip deselects it and brings the default feed back.
        rule.onNodeWithText("Chill").performClick()
        rule.awaitText("Quick picks")
        rule.onNodeWithText("Chill playlists").assertDoesNotExist()
        rule.onNodeWithText("Chill").assertIsNotSelected()
    }

    @Test
    fun chartsShowTopSongsArtistsAndAlbums() {
        rule.onNodeWithText("Charts").performClick()
        rule.awaitText("Top songs")
        // Afterglow City is expected on screen without scrolling, unlike the later sections.
        rule.onNodeWithText("Afterglow City").assertIsDisplayed()
        rule.scrollTo("Top artists")
        rule.scrollTo("Top albums")
    }

    @Test
    fun moodOpensItsPlaylistsAndOneOpens() {
        rule.onNodeWithText("Moods & Genres").performClick()
        rule.awaitText("Jazz")
        rule.onNodeWithText("Jazz").performClick()
        rule.awaitText("Jazz playlists")
        // Opening a playlist from the mood page loads its detail header, whose owner and track
        // count are awaited.
        rule.onNodeWithText("Brass & Soul").performClick()
        rule.awaitText("Low Brass Fan Club • 5 tracks")
        rule.scrollTo("Blue Note Avenue")
    }
}

/** Scrolls the screen's list until [text] shows. */
private fun AppRule.scrollTo(text: String) {
    // Rows that scroll sideways also accept scroll-to-index, so the vertical axis range is what
    // singles out the screen's list.
    onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performScrollToNode(hasText(text))
}
