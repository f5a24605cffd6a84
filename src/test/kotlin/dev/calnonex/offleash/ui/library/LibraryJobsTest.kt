/*
 * Runs the library jobs end to end through MainActivity: likes, local playlists, downloads,
 * recently played and sharing, starting from Home's track menus and the Library tab. Private
 * helpers open a row's menu, switch tabs, and scroll the first scrollable list, retrying until the
 * target appears. Checks go past the screen into the container's stores, download manager, queue
 * controller and player, and wait on their state with waitUntil. Tests that play a track set
 * repeat one first, so autoplay does not change the current track.
 */
package dev.calnonex.offleash.ui.library

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.data.DownloadQuality
import dev.calnonex.offleash.data.DownloadState
import dev.calnonex.offleash.host.AppRule
import dev.calnonex.offleash.host.HostApp
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import dev.calnonex.offleash.host.container
import dev.calnonex.offleash.host.driveUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 16-19 and 21: likes, local playlists, downloads, recents and sharing, from Home's track menus and the Library. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each read sees the container's current store and the latest download
     * records; record returns null until a record for that id exists.
     */
    private val store get() = container.localPlaylistStore
    private fun ids(tracks: List<Track>) = tracks.map { it.videoId }
    private fun record(id: String) = container.downloadManager.records.value.firstOrNull { it.videoId == id }

    /** Opens the track menu of the row [title] (scrolled into view) and picks [item]. */
    private fun AppRule.menu(title: String, item: String) {
        // The row may be off screen, so its menu button is scrolled into view before it is
        // clicked.
        scrollTo(hasContentDescription("More options for $title"))
        onNodeWithContentDescription("More options for $title").performClick()
        // performScrollTo brings the item into view in case the menu runs past the 470 px screen.
        onNodeWithText(item).performScrollTo().performClick()
    }

    /** Repeat one holds the song to be played, so its 3 s tone does not give way to autoplay under the test. */
    private fun holdTheSong() = container.queueController.setRepeatMode(RepeatMode.ONE)

    /**
     * Clicks a tab by its label and waits until [shows] is on screen.
     */
    private fun AppRule.tab(label: String, shows: String) {
        onNodeWithText(label).performClick()
        awaitText(shows)
    }

    /** Scrolls the screen's list (320x470 px) to [text] once it shows there. */
    private fun AppRule.scrollTo(text: String, substring: Boolean = false) = scrollTo(hasText(text, substring))

    /**
     * performScrollToNode throws while no node matches, so runCatching turns each try into a
     * boolean and waitUntil retries for up to 20 s until late-loading content appears.
     */
    private fun AppRule.scrollTo(node: SemanticsMatcher) = waitUntil(20_000) {
        runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(node) }.isSuccess
    }

    @Test
    fun likeFromTrackMenuShowsInLikedSongsAndUnlikeFromPlayer() {
        rule.awaitHome()
        rule.menu("Paper Boats", "Like")
        rule.tab("Library", "Liked songs")
        rule.scrollTo("Paper Boats")
        // Only the liked track is stored: avNL02, which is Paper Boats.
        assertEquals(listOf("avNL02"), ids(container.likedTrackStore.tracks.value))

        holdTheSong()
        rule.onNodeWithText("Paper Boats").performClick()
        // Playback starts asynchronously, so the queue's current track is polled until it is Paper
        // Boats.
        rule.waitUntil(20_000) { container.queueController.queueState.value.currentTrack?.videoId == "avNL02" }
        // The node is matched by the label on its click action rather than by its text.
        rule.onNode(SemanticsMatcher("opens the player") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open the full player" })
            .performClick()
        rule.onNodeWithContentDescription("Unlike").performScrollTo().performClick()
        rule.waitUntil(10_000) { container.likedTrackStore.tracks.value.isEmpty() }
        // Unliking also clears the like controller's answer, not only the stored list.
        assertTrue(!container.likeController.isLiked("avNL02"))
    }

    @Test
    fun localPlaylistCreateRenameAddMoveRemovePlayShuffleDelete() {
        rule.awaitHome()
        rule.tab("Library", "Your playlists")
        rule.onNodeWithText("New playlist").performClick()
        // onNode fails unless the dialog's field is the only text input on screen.
        rule.onNode(hasSetTextAction()).performTextInput("Road trip")
        rule.onNodeWithText("Create").performClick()
        rule.awaitText("Road trip")
        rule.onNodeWithContentDescription("Rename Road trip").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Drives")
        rule.onNodeWithText("Rename").performClick()
        rule.awaitText("Drives")

        rule.tab("Home", "Quick picks")
        for (title in listOf("Paper Boats", "Northern Lights")) {
            rule.menu(title, "Add to playlist")
            // Each pick adds the track to Drives, so Paper Boats goes in first and Northern Lights
            // second.
            rule.onNodeWithText("Drives").performClick()
        }
        // single() also asserts that Drives is still the only playlist.
        rule.waitUntil(10_000) { store.playlists.value.single().tracks.size == 2 }

        rule.tab("Library", "Drives")
        rule.onNodeWithText("Drives").performClick()
        rule.awaitText("2 tracks")
        rule.onNodeWithContentDescription("Move Northern Lights up").performClick()
        // Moving Northern Lights (avNL01) up puts it above Paper Boats (avNL02), swapping the two.
        rule.waitUntil(10_000) { ids(store.playlists.value.single().tracks) == listOf("avNL01", "avNL02") }
        rule.onNodeWithContentDescription("Remove Paper Boats").performClick()
        rule.waitUntil(10_000) { ids(store.playlists.value.single().tracks) == listOf("avNL01") }

        holdTheSong()
        rule.onNodeWithText("Play").performClick()
        rule.waitUntil(20_000) { container.queueController.queueState.value.currentTrack?.videoId == "avNL01" }
        rule.onNodeWithText("Shuffle").performClick()
        rule.waitUntil(10_000) { container.queueController.queueState.value.isShuffled }

        // Back is dispatched on the UI thread, where the dispatcher runs, and it returns to the
        // list of playlists.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.awaitText("Your playlists")
        rule.onNodeWithContentDescription("Delete Drives").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.awaitText("No playlists yet")
        assertTrue(store.playlists.value.isEmpty())
    }

    @Test
    fun openPlaylistThatIsDeletedMeanwhileSaysItNoLongerExists() {
        rule.awaitHome()
        // The playlist is created directly in the store rather than through the dialog, and its id
        // is kept so it can be deleted later.
        val playlist = runBlocking { store.createPlaylist("Gone soon") }
        rule.tab("Library", "Gone soon")
        rule.onNodeWithText("Gone soon").performClick()
        rule.awaitText("This playlist is empty.")
        // Deleting the playlist while its page is open must turn the page into the
        // no-longer-exists notice, which shows that the page observes the store.
        runBlocking { store.deletePlaylist(playlist.id) }
        rule.awaitText("This playlist no longer exists.")
    }

    @Test
    fun downloadAtChosenQualityListsItWithSummaryAndPlaysOffline() {
        // This is set before Home loads, so the download started from the menu already uses LOW.
        container.appPreferences.setDownloadQuality(DownloadQuality.LOW)
        rule.awaitHome()
        rule.menu("Paper Boats", "Download")
        rule.waitUntil(30_000) { record("avNL02")?.state == DownloadState.DONE }
        // LOW takes the lower of the server's two formats (8 kHz, 16-bit: 128 kb/s).
        assertEquals(128_000, record("avNL02")!!.bitrate)

        rule.tab("Library", "Your playlists")
        // These are substring matches because both texts go on past the bullet with details that
        // are not checked.
        rule.scrollTo("1 downloaded • ", substring = true)
        rule.scrollTo("Downloaded • ", substring = true)
        // Offline: the server now refuses this track, so only the downloaded file can play.
        HostApp.server.refusedVideoIds += "avNL02"
        // What plays first (autoplay may follow once the 3 s tone ends).
        val played = mutableListOf<String?>()
        container.player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Records the URI scheme of the current item each time playback starts, so the
                // first entry shows which source played.
                if (isPlaying) played += container.player.currentMediaItem?.localConfiguration?.uri?.scheme
            }
        })
        rule.onNodeWithText("Paper Boats").performClick()
        assertTrue(driveUntil { played.isNotEmpty() })
        // A file scheme means the local download played, since the server refuses the track's
        // stream.
        assertEquals("file", played.first())
    }

    @Test
    fun deleteOneDownloadThenClearAll() {
        rule.awaitHome()
        rule.menu("Paper Boats", "Download")
        rule.menu("Northern Lights", "Download")
        // Both downloads must reach DONE before the Library is opened to show them.
        rule.waitUntil(30_000) { listOf("avNL02", "avNL01").all { record(it)?.state == DownloadState.DONE } }

        rule.tab("Library", "Your playlists")
        rule.scrollTo("2 downloaded • ", substring = true)
        rule.scrollTo(hasContentDescription("Delete download of Paper Boats"))
        rule.onNodeWithContentDescription("Delete download of Paper Boats").performClick()
        // After the single delete, only Northern Lights' record, avNL01, remains.
        rule.waitUntil(10_000) { ids(container.downloadManager.records.value.map { it.track }) == listOf("avNL01") }
        rule.scrollTo("Clear all downloads, queue, and history")
        rule.onNodeWithText("Clear all downloads, queue, and history").performClick()
        // Delete all confirms the dialog; afterwards the empty-state text shows and no records
        // remain.
        rule.onNodeWithText("Delete all").performClick()
        rule.scrollTo("Songs you download show up here for offline playback.")
        assertTrue(container.downloadManager.records.value.isEmpty())
    }

    @Test
    fun likedSongsAreDownloadedWhenAutoDownloadIsOn() {
        container.appPreferences.setAutoDownloadLiked(true)
        rule.awaitHome()
        // No record exists before the like, so any download that appears later came from
        // auto-download.
        assertEquals(null, record("avNL02"))
        rule.menu("Paper Boats", "Like")
        rule.tab("Library", "Liked songs")
        rule.waitUntil(30_000) { record("avNL02")?.state == DownloadState.DONE }
    }

    @Test
    fun playedTrackShowsUnderRecentlyPlayed() {
        rule.awaitHome()
        rule.scrollTo("Paper Boats")
        holdTheSong()
        rule.onNodeWithText("Paper Boats").performClick()
        // Playing the track is what records it, so the check waits until the recents store lists
        // avNL02.
        assertTrue(driveUntil { container.recentsStore.recents().value.any { it.videoId == "avNL02" } })
        rule.tab("Library", "Your playlists")
        rule.scrollTo("Recently played")
        rule.scrollTo("Paper Boats")
        // The row in the list, apart from the mini player that shows the held track.
        rule.onNode(hasText("Paper Boats") and hasAnyAncestor(hasScrollToNodeAction())).assertIsDisplayed()
    }

    @Test
    fun shareOpensChooserWithTrackLink() {
        rule.awaitHome()
        rule.menu("Paper Boats", "Share")
        // Robolectric's shadow keeps the intent the activity started, here the share chooser.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose text holds the title, the artist and a watch
        // link built from the video id.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(
            "Paper Boats — Aurora Vale\nhttps://music.youtube.com/watch?v=avNL02",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
    }
}
