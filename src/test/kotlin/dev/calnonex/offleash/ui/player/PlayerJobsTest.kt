package dev.calnonex.offleash.ui.player

import android.content.Context
import android.content.ContextWrapper
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.host.HostApp
import dev.calnonex.offleash.host.app
import dev.calnonex.offleash.host.awaitHome
import dev.calnonex.offleash.host.awaitText
import dev.calnonex.offleash.host.container
import dev.calnonex.offleash.host.driveUntil
import dev.calnonex.offleash.playback.SpeedUiState
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The player's jobs, run from a tap on a Home track, the mini player and the full player. The audio
 * track plays at the pace of the looper's clock ([PacedAudioTrack]), so each of the server's tones
 * lasts its 3 s there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlayerJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val controller get() = container.queueController
    private val queue get() = controller.queueState.value
    private val player get() = container.player

    /** Ids of the tracks the app's player started playing, in order. */
    private val played = mutableListOf<String>()
    private var repeats = 0

    @Before
    fun listen() = player.addListener(object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) played += player.currentMediaItem!!.mediaId
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) repeats++
        }
    })

    private val miniPlayer = SemanticsMatcher("the mini player") {
        it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open the full player"
    }

    /** Taps a Home "Quick picks" row: the first node with [title] (album cards come later). */
    private fun tapHomeTrack(title: String) {
        rule.awaitHome()
        rule.onAllNodesWithText(title).onFirst().performScrollTo().performClick()
    }

    private fun homeTrackMenu(title: String, item: String) {
        rule.awaitHome()
        rule.onNodeWithContentDescription("More options for $title").performScrollTo().performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun openPlayer() {
        rule.waitUntil(20_000) { rule.onAllNodes(miniPlayer).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(miniPlayer).performClick()
        rule.awaitText("Now playing")
    }

    private fun tapInPlayer(description: String) =
        rule.onNodeWithContentDescription(description).performScrollTo().performClick()

    private fun tapTextInPlayer(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun playing(videoId: String) = player.isPlaying && player.currentMediaItem?.mediaId == videoId

    private fun seek(fraction: Float) =
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(fraction) }

    @Test
    fun playATrackFromHomeInTheMiniAndFullPlayer() {
        tapHomeTrack("Midnight Transit")
        assertTrue(driveUntil { playing("nhAC02") })
        rule.onNode(miniPlayer).assertTextContains("Midnight Transit")
        openPlayer()
        tapInPlayer("Pause")
        assertTrue(driveUntil { !player.isPlaying })
        // Halfway along the slider is 1.5 s into the 3 s stream.
        seek(0.5f)
        assertEquals(1500L, player.currentPosition)
        tapInPlayer("Play")
        assertTrue(driveUntil { playing("nhAC02") })
        tapInPlayer("Next")
        assertTrue(driveUntil { playing("msSS01") })
        tapInPlayer("Previous")
        assertTrue(driveUntil { playing("nhAC02") })
        // Left to play, the track plays through and the queue goes on to the next one.
        val mark = played.size
        assertTrue(driveUntil { "msSS01" in played.drop(mark) })
    }

    @Test
    fun queueShowsPlayNextAndAddToQueueAndJumpsToAnEntry() {
        tapHomeTrack("Midnight Transit")
        assertTrue(driveUntil { playing("nhAC02") })
        // Paused from the mini player, the queue holds still.
        rule.onNodeWithContentDescription("Pause").performClick()
        homeTrackMenu("Paper Boats", "Play next")
        homeTrackMenu("Golden Hour", "Add to queue")
        assertEquals(listOf("Midnight Transit", "Paper Boats"), queue.tracks.subList(2, 4).map { it.title })
        assertEquals("Golden Hour", queue.tracks.last().title)
        openPlayer()
        tapInPlayer("Queue")
        // The queue's rows come after Home's in the tree: jump back to its first entry.
        rule.onAllNodesWithText("Afterglow City").onLast().performClick()
        assertTrue(driveUntil { queue.currentIndex == 0 && playing("nhAC01") })
    }

    @Test
    fun shuffleAndRepeatOffAllOne() {
        tapHomeTrack("Glass Rivers")
        assertTrue(driveUntil { "avGR01" in played })
        openPlayer()
        // Repeat all: past its last entry the queue starts again from the first.
        tapInPlayer("Repeat off")
        assertTrue(driveUntil(60_000) { "nhAC01" in played })
        // Repeat one: the current track plays again.
        tapInPlayer("Repeat all")
        val index = queue.currentIndex
        val loops = repeats
        assertTrue(driveUntil { repeats > loops })
        assertEquals(index, queue.currentIndex)
        tapInPlayer("Repeat one")
        assertEquals(RepeatMode.OFF, queue.repeatMode)
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        tapInPlayer("Shuffle off")
        assertTrue(queue.isShuffled)
        tapInPlayer("Shuffle on")
        assertFalse(queue.isShuffled)
    }

    @Test
    fun radioFromATrackThenAutoplayWhenItsQueueEnds() {
        homeTrackMenu("Paper Boats", "Start radio")
        assertTrue(driveUntil { "avNL02" in played })
        // The radio: the seed first, then the server's related songs.
        val radio = queue.tracks
        assertEquals("avNL02", radio.first().videoId)
        assertEquals("avNL02", played.first())
        assertTrue(radio.size > 1)
        // Jumped to from the queue, the radio's last song plays; at its end autoplay lines up more
        // related songs and plays on.
        openPlayer()
        tapInPlayer("Queue")
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(radio.lastIndex)
        rule.onAllNodesWithText(radio.last().title).onLast().performClick()
        assertTrue(driveUntil { queue.tracks.size > radio.size && queue.tracks[radio.size].videoId in played })
    }

    @Test
    fun sleepTimerMinutesCancelAndEndOfTrack() {
        tapHomeTrack("Midnight Transit")
        assertTrue(driveUntil { playing("nhAC02") })
        openPlayer()
        // Repeat one keeps the track playing through the minutes below.
        tapInPlayer("Repeat off")
        tapInPlayer("Repeat all")
        // A timer switched off does not pause.
        tapTextInPlayer("5 min")
        rule.awaitText("Playback pauses in", substring = true)
        tapTextInPlayer("Off")
        assertFalse(controller.sleepTimerState.value.isArmed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertTrue(player.playWhenReady)
        // Five minutes after it is set, playback pauses.
        tapTextInPlayer("5 min")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(driveUntil { !player.playWhenReady })
        assertFalse(controller.sleepTimerState.value.isArmed)
        // End of track, with repeat off: playback stops where the current track ends.
        tapInPlayer("Repeat one")
        tapTextInPlayer("End of track")
        rule.awaitText("Playback stops at the end of this track.")
        val index = queue.currentIndex
        tapInPlayer("Play")
        assertTrue(driveUntil { player.playbackState == Player.STATE_ENDED && !player.playWhenReady })
        assertEquals(index, queue.currentIndex)
        assertFalse(controller.sleepTimerState.value.isArmed)
    }

    @Test
    fun playbackSpeedAndKeepPitchLastAcrossARestart() {
        tapHomeTrack("Midnight Transit")
        openPlayer()
        tapTextInPlayer("1.5x")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.awaitText("Pitch rises and falls with the tempo.")
        assertEquals(PlaybackParameters(1.5f, 1.5f), player.playbackParameters)
        // A new container, as the app builds at its next start, reads the saved speed back.
        val restarted = AppContainer(RestartedApp(app))
        try {
            assertEquals(SpeedUiState(1.5f, false), restarted.queueController.speedState.value)
            assertEquals(PlaybackParameters(1.5f, 1.5f), restarted.player.playbackParameters)
        } finally {
            restarted.mediaControllerFuture?.let(MediaController::releaseFuture)
            restarted.player.release()
        }
    }

    @Test
    fun syncedLyricsFollowThePlaybackAndPlainLyricsShow() {
        tapHomeTrack("Sol y Sombra")
        assertTrue(driveUntil { playing("msSS01") })
        openPlayer()
        tapInPlayer("Pause")
        // At 1.5 s the line timed at 1.0 s is the current one.
        seek(0.5f)
        rule.awaitText("Synced lyrics • LRCLIB")
        assertTrue(isBold("Sol y sombra, every day"))
        assertFalse(isBold("Half in the sun, half in the shade"))
        // The next track has plain lyrics only: shown, none highlighted.
        tapInPlayer("Next")
        assertTrue(driveUntil { playing("avNL02") })
        tapInPlayer("Pause")
        rule.awaitText("Lyrics • YouTube Music")
        assertFalse(isBold("We folded all our letters"))
    }

    private fun isBold(line: String): Boolean {
        val layout = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(line, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun aRefusedStreamShowsASnackbarWhoseTryAgainPlaysIt() {
        HostApp.server.refusedVideoIds += "nhAC02"
        tapHomeTrack("Midnight Transit")
        rule.awaitText("Try again")
        assertNotNull(controller.namedError.value)
        assertFalse("nhAC02" in played)
        HostApp.server.refusedVideoIds.clear()
        rule.onNodeWithText("Try again").performClick()
        assertTrue(driveUntil { "nhAC02" in played })
    }
}

/**
 * The app as it starts again, over the same files and preferences; only its player cache folder is
 * its own, as the first player's cache holds its folder for the whole process.
 */
private class RestartedApp(base: Context) : OffleashApp() {
    init {
        attachBaseContext(object : ContextWrapper(base) {
            override fun getCacheDir() = File(base.cacheDir, "restarted")
        })
    }
}

/**
 * An audio track that plays what it is given at its sample rate, by the looper's clock, and takes no
 * more than its buffer holds (Robolectric's own takes everything and counts it played at once).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var received = 0L
    private var playedBefore = 0L
    private var playingSince = -1L

    private fun played(): Long {
        val sinceStart = if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000
        return minOf(received, playedBefore + sinceStart)
    }

    /** The bytes of [size] that fit in the buffer now, in whole frames. */
    private fun room(size: Int): Int {
        val frame = track.format.frameSizeInBytes
        return minOf(size / frame, (native_get_buffer_size_frames() - (received - played())).toInt()).coerceAtLeast(0) * frame
    }

    private fun took(bytes: Int) = bytes.also { received += it / track.format.frameSizeInBytes }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = played().toInt()

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) =
        took(super.native_write_byte(data, offset, room(size), format, blocking))

    @Implementation
    override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) =
        took(super.native_write_native_bytes(data, position, room(size), format, blocking))

    @Implementation
    protected fun native_start() {
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedBefore = played()
        playingSince = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        received = 0
        playedBefore = 0
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }
}
