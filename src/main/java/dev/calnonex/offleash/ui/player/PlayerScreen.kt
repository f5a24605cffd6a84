/*
 * Shows the now-playing screen and its queue sub-screen, built from flows on the container's
 * queue, like and playlist stores, with each button or chip calling back into those controllers.
 * PlayerScreen collects that state and keeps a few pieces of local UI state: whether the queue is
 * open, the drag position of the progress slider, and the lyrics for the current track. Each time
 * the current track's id changes, an effect loads lyrics, first from a file-level cache and
 * otherwise from the repository on the IO dispatcher, and stores the result in the cache.
 * LyricsSection draws whatever lyrics state it is given and highlights the line for the playback
 * position, and QueueScreen lists the queue by position.
 */
package dev.calnonex.offleash.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.playback.LyricsCache
import dev.calnonex.offleash.playback.PLAYBACK_SPEED_STEPS
import dev.calnonex.offleash.playback.QueueUiState
import dev.calnonex.offleash.playback.SLEEP_TIMER_MINUTE_OPTIONS
import dev.calnonex.offleash.playback.currentLyricsIndex
import dev.calnonex.offleash.playback.formatSleepTimerRemaining
import dev.calnonex.offleash.playback.lyricsAreSynced
import dev.calnonex.offleash.playback.showLoadingIndicator
import dev.calnonex.offleash.ui.components.ArtworkImage
import dev.calnonex.offleash.ui.components.addTrackToPlaylist
import dev.calnonex.offleash.ui.components.createPlaylistAndAddTrack
import dev.calnonex.offleash.ui.components.BatteryRestrictionCard
import dev.calnonex.offleash.ui.components.TrackRow
import dev.calnonex.offleash.ui.components.formatDuration
import dev.calnonex.offleash.ui.components.rememberTrackActions
import dev.calnonex.offleash.ui.components.shareTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shared across visits so a track's lyrics are not fetched twice.
private val playerLyricsCache = LyricsCache()

/**
 * Turns milliseconds into a clock label by truncating to whole seconds before formatting. For
 * example, 125999 ms becomes 125 seconds. A negative value, which remainingTimeLabel produces when
 * the position is past the duration or the duration is zero, returns the fixed "0:00" instead of a
 * negative count.
 */
private fun formatMillis(ms: Long): String {
    if (ms < 0) return "0:00"
    return formatDuration((ms / 1000).toInt())
}

/** The time still to play, e.g. "-2:05"; past the end, or with no known duration, "-0:00". */
private fun remainingTimeLabel(durationMs: Long, positionMs: Long): String =
    "-" + formatMillis(durationMs - positionMs)

/** The entry that next() moves to, as the queue peeks it; null when there is none. */
private fun upNextTrack(queue: QueueUiState): Track? = queue.nextTrack

/**
 * Full player screen. Every value it shows is read from collected flows or from local remembered
 * state, so any change in the controllers recomposes it. Buttons only call controller methods and
 * never change the shown values directly; the new values come back through the flows.
 */
@Composable
fun PlayerScreen(
    container: AppContainer,
    onClose: () -> Unit,
    onAlbumClick: (String) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
) {
    // Collecting these flows ties each one to this composition. When the controller emits a new
    // value, only the readers of that value recompose.
    val queue by container.queueController.queueState.collectAsState()
    val playback by container.queueController.playbackState.collectAsState()
    val error by container.queueController.namedError.collectAsState()
    val sleepTimer by container.queueController.sleepTimerState.collectAsState()
    val sleepTimerCountdown by container.queueController.sleepTimerCountdownMs.collectAsState()
    val speed by container.queueController.speedState.collectAsState()
    // A map from track id to like state. A track with no entry is treated as not liked further
    // down.
    val likes by container.likeController.states.collectAsState()
    val context = LocalContext.current

    // When true, the queue screen takes over the whole Surface. Because the flag lives here, the
    // player's other remembered state, including its lyrics, survives a visit to the queue and
    // back.
    var showQueue by remember { mutableStateOf(false) }

    // While dragging, `scrubFraction` holds the thumb position; on release the player
    // seeks there and the slider follows the playback position again.
    var scrubbing by remember { mutableStateOf(false) }
    var scrubFraction by remember { mutableStateOf(0f) }

    // Lyrics state for the current track. Null means no track is playing. Loading is shown only
    // while the repository is being asked, and the final state is Found or Unavailable.
    var lyrics by remember { mutableStateOf<LyricsUiState?>(null) }

    // The current track, which may be null. Every part of the screen below handles the null case
    // with a placeholder or by leaving its section out.
    val track = queue.currentTrack

    // Ambient colour pulled from the cover art.
    val accent = rememberCoverGlowColor(track?.imageUrl, track?.thumbnailUrl)

    // Only the id is used as the effect key. A new Track object with the same id does not restart
    // the lyrics load, while changing to another id cancels the running load and starts a new one.
    val currentTrackId = track?.videoId
    LaunchedEffect(currentTrackId) {
        // The track is copied into a local value so the rest of the effect works with the track
        // that was current when this key took effect.
        val current = track
        if (current == null) {
            lyrics = null
            return@LaunchedEffect
        }
        // Called on every change of track, before the lyrics lookup and even when the lyrics are
        // already cached.
        container.likeController.rememberLikedTrack(current)
        val cached = playerLyricsCache.get(current.videoId)
        // On a cache hit the lyrics are shown at once, and the Loading state is skipped.
        if (cached != null) {
            lyrics = cached.toLyricsUiState()
            return@LaunchedEffect
        }
        // Set only on a cache miss, so the spinner appears just while the repository call is
        // running.
        lyrics = LyricsUiState.Loading
        // Fetched off the main thread.
        val result = withContext(Dispatchers.IO) {
            container.lyricsRepository.fetch(current)
        }
        // The result is cached before the staleness check. This means a result for a track the
        // user has already skipped still saves a fetch later. Unavailable results are cached too,
        // so that track is not asked for again while this cache is alive.
        playerLyricsCache.put(current.videoId, result)
        // Drop a stale result if the track changed while we were waiting.
        if (container.queueController.queueState.value.currentTrack?.videoId == current.videoId) {
            lyrics = result.toLyricsUiState()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The queue replaces the player instead of sitting above it. Its back callback clears the
        // flag, and the early return skips building the player column for as long as the queue is
        // shown.
        if (showQueue) {
            QueueScreen(
                container,
                { showQueue = false },
                onAlbumClick,
                onArtistClick,
            )
            return@Surface
        }
        // Modifier order matters here. Insets are applied first, so the gradient is drawn inside
        // the safe area. Scrolling comes before the 20 dp padding, so the padding scrolls along
        // with the content instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .background(
                    Brush.verticalGradient(
                        listOf(accent, MaterialTheme.colorScheme.background),
                    ),
                )
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BatteryRestrictionCard()

            Spacer(Modifier.height(12.dp))

            // --- Header -----------------------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Close player")
                }
                Text(
                    text = "Now playing",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                IconButton(onClick = { showQueue = true }) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Queue")
                }
            }
            Spacer(Modifier.height(16.dp))

            // --- Ambient glow ------------------------------------------------
            // A radial wash in the cover colour behind the artwork.
            Box {
                // matchParentSize gives the glow the size of the artwork that follows it, without
                // changing the outer Box's measured size. The glow is declared first, so it is
                // drawn behind the cover.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    accent.copy(alpha = 0.85f),
                                    accent.copy(alpha = 0.25f),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                // Prefer the hi-res cover; falls back to the list-size thumbnail.
                ArtworkImage(
                    artworkUrl = track?.imageUrl ?: track?.thumbnailUrl,
                    contentDescription = track?.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.outlineVariant,
                            RoundedCornerShape(12.dp),
                        ),
                    gradientSeed = track?.title,
                )
            }
            Spacer(Modifier.height(24.dp))

            // --- Metadata ----------------------------------------------------
            ScrollingOnceText(
                track?.title ?: "Nothing playing",
                MaterialTheme.typography.headlineSmall,
                MaterialTheme.colorScheme.onSurface,
            )
            // When no track is playing this gives an empty line. For artists ["A", "B"] it gives
            // "A, B".
            val artistLine = track?.artists?.joinToString(", ").orEmpty()
            Text(
                text = artistLine,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // --- Error banner -------------------------------------------------
            val errorMessage = error
            // The banner appears only while the controller holds an error. Retry and Dismiss both
            // go to the controller, and the banner goes away when the error flow emits null.
            if (errorMessage != null) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.error)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onError,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = { container.queueController.retryCurrent() }) { Text("Retry") }
                    TextButton(onClick = { container.queueController.clearError() }) { Text("Dismiss") }
                }
            }
            Spacer(Modifier.height(16.dp))

            // --- Progress ------------------------------------------------------
            val durationMs = playback.durationMs
            // This is the slider fraction. While dragging it is the thumb value. Otherwise it is
            // position divided by duration, for example 30000 / 120000 = 0.25. With a duration of
            // zero or less the fraction is 0, which avoids dividing by zero.
            val shown = if (scrubbing) {
                scrubFraction
            } else if (durationMs > 0) {
                playback.positionMs.toFloat() / durationMs
            } else {
                0f
            }
            // Dragging sets scrubbing and the fraction locally and does not seek. Only the release
            // handler turns the fraction back into milliseconds.
            PlayerScrubber(
                value = shown,
                scrubbing = scrubbing,
                onValueChange = { fraction ->
                    scrubbing = true
                    scrubFraction = fraction
                },
                onScrubEnd = {
                    if (durationMs > 0) {
                        // The fraction is scaled back to a position, for example 0.5 × 200000 ms =
                        // 100000 ms. When the duration is unknown no seek happens, but scrubbing
                        // is still cleared so the slider goes back to following playback.
                        container.queueController.seekTo((scrubFraction * durationMs).toLong())
                    }
                    scrubbing = false
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // While scrubbing the readout follows the dragged value, like the
                // thumb; otherwise the live player position.
                val shownMs = if (!scrubbing || durationMs <= 0) {
                    playback.positionMs
                } else {
                    (scrubFraction * durationMs).toLong()
                }
                Text(
                    text = formatMillis(shownMs),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The remaining time is worked out from the same shownMs, so both labels move
                // together during a drag. For example, a duration of 180000 and a shown time of
                // 55000 give the label for 125000 ms.
                Text(
                    text = remainingTimeLabel(durationMs, shownMs),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(8.dp))

            // --- Transport ------------------------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shuffle icon stays the same in both states. The on/off state is shown only
                // by its tint and its content description.
                IconButton(onClick = { container.queueController.toggleShuffle() }) {
                    Icon(
                        imageVector = Icons.Default.Shuffle,
                        contentDescription = if (queue.isShuffled) "Shuffle on" else "Shuffle off",
                        tint = if (queue.isShuffled) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
                IconButton(onClick = { container.queueController.previous() }) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
                }
                // The main button is 72 dp, and its circular primary background is drawn by the
                // modifier, not by the IconButton itself.
                IconButton(
                    onClick = { container.queueController.togglePlayPause() },
                    modifier = Modifier
                        .size(72.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape),
                ) {
                    // Resolving or buffering takes priority and shows an hourglass, even when
                    // isPlaying is true. The content description looks only at isPlaying, so
                    // during buffering it still reads "Pause" or "Play".
                    Icon(
                        imageVector = when {
                            playback.isResolving || playback.isBuffering ->
                                Icons.Default.HourglassEmpty
                            playback.isPlaying -> Icons.Default.Pause
                            else -> Icons.Default.PlayArrow
                        },
                        contentDescription = if (playback.isPlaying) "Pause" else "Play",
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(36.dp),
                    )
                }
                IconButton(onClick = { container.queueController.next() }) {
                    Icon(Icons.Default.SkipNext, contentDescription = "Next")
                }
                // The icon changes only for ONE. ALL and ONE are both tinted primary and OFF is
                // not, so ALL differs from OFF only by colour.
                IconButton(onClick = { container.queueController.cycleRepeat() }) {
                    val repeating = queue.repeatMode != RepeatMode.OFF
                    Icon(
                        imageVector = if (queue.repeatMode == RepeatMode.ONE) {
                            Icons.Default.RepeatOne
                        } else {
                            Icons.Default.Repeat
                        },
                        contentDescription = when (queue.repeatMode) {
                            RepeatMode.OFF -> "Repeat off"
                            RepeatMode.ALL -> "Repeat all"
                            RepeatMode.ONE -> "Repeat one"
                        },
                        tint = if (repeating) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The decision about when to show this row is made by the playback helper, based on
            // both flags.
            if (showLoadingIndicator(playback.isResolving, playback.isBuffering)) {
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(10.dp))
                    Text(
                        "Loading…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // A second way into the same queue view as the header icon. Both set the same flag.
            Button(onClick = { showQueue = true }) {
                Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null)
                Text("  Queue")
            }

            // --- Up next ---------------------------------------------------------
            upNextTrack(queue)?.let { upNext ->
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceContainerHigh,
                            RoundedCornerShape(16.dp),
                        )
                        .clickable { container.queueController.next() }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the thumbnail is used here, with no fallback to the hi-res cover,
                    // because it is drawn at 44 dp.
                    ArtworkImage(
                        artworkUrl = upNext.thumbnailUrl,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        gradientSeed = upNext.title,
                    )
                    Spacer(Modifier.size(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "UP NEXT",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = upNext.title,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = upNext.artists.joinToString(", "),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Icon(
                        Icons.Default.SkipNext,
                        contentDescription = "Play ${upNext.title} now",
                    )
                }
            }

            // --- Like, radio and share for the current track ---------------------
            track?.let { t ->
                Spacer(Modifier.height(16.dp))
                // A missing entry or a null like state both count as not liked in the three checks
                // below.
                val like = likes[t.videoId]

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calls the controller's toggle. The icon, tint and label then follow the like
                    // state as it comes back through the states flow.
                    IconButton(onClick = { container.likeController.toggle(t) }) {
                        Icon(
                            imageVector = if (like?.liked == true) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (like?.liked == true) "Unlike" else "Like",
                            tint = if (like?.liked == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    IconButton(onClick = { container.queueController.startRadio(t) }) {
                        Icon(Icons.Default.Radio, contentDescription = "Start radio")
                    }
                    // Needs the Android context taken from LocalContext earlier, because the share
                    // happens outside composition.
                    IconButton(onClick = { shareTrack(context, t) }) {
                        Icon(Icons.Default.Share, contentDescription = "Share")
                    }
                }
            }

            // --- Sleep timer ---------------------------------------------------------
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Bedtime, contentDescription = null)
                Text(
                    "  Sleep timer",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The presets are split over two rows: "Off" plus the first three, then the
            // rest plus "End of track".
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "Off" counts as selected whenever no timer is armed, and tapping it cancels any
                // timer.
                FilterChip(
                    selected = !sleepTimer.isArmed,
                    onClick = { container.queueController.cancelSleepTimer() },
                    label = { Text("Off") },
                )
                // A minute chip shows as selected only when its value matches the requested
                // minutes and a deadline exists. A stored minute count without a deadline
                // highlights none of these chips.
                SLEEP_TIMER_MINUTE_OPTIONS.take(3).forEach { minutes ->
                    FilterChip(
                        selected = sleepTimer.requestedMinutes == minutes &&
                            sleepTimer.deadlineMs != null,
                        onClick = { container.queueController.setSleepTimerMinutes(minutes) },
                        label = { Text("$minutes min") },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Gets every preset after the first three. If there are three or fewer, this row
                // holds only the "End of track" chip.
                SLEEP_TIMER_MINUTE_OPTIONS.drop(3).forEach { minutes ->
                    FilterChip(
                        selected = sleepTimer.requestedMinutes == minutes &&
                            sleepTimer.deadlineMs != null,
                        onClick = { container.queueController.setSleepTimerMinutes(minutes) },
                        label = { Text("$minutes min") },
                    )
                }
                // The end-of-track mode is shown by its own flag, separate from the minute
                // presets.
                FilterChip(
                    selected = sleepTimer.endOfTrack,
                    onClick = { container.queueController.setSleepTimerEndOfTrack() },
                    label = { Text("End of track") },
                )
            }
            // The status line is shown only while a timer is armed. End-of-track takes priority,
            // then a live countdown, then a generic line.
            if (sleepTimer.isArmed) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = when {
                        sleepTimer.endOfTrack -> "Playback stops at the end of this track."
                        // The value is read through a delegated property, so the null check above
                        // does not smart-cast it. The elvis supplies the non-null Long that the
                        // formatter needs.
                        sleepTimerCountdown != null ->
                            "Playback pauses in ${formatSleepTimerRemaining(sleepTimerCountdown ?: 0L)}."
                        else -> "Sleep timer is on."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // --- Playback speed --------------------------------------------------
            // A preset row of tempos plus the "keep pitch at speed" switch.
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Speed, contentDescription = null)
                Text(
                    "  Speed & pitch",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The first four speed steps go in this row and the rest in the next. A chip is
                // selected only when the current speed exactly equals its step, so a speed between
                // two steps highlights none.
                PLAYBACK_SPEED_STEPS.take(4).forEach { step ->
                    FilterChip(
                        selected = speed.speed == step,
                        onClick = { container.queueController.setPlaybackSpeed(step) },
                        label = { Text("${step}x") },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PLAYBACK_SPEED_STEPS.drop(4).forEach { step ->
                    FilterChip(
                        selected = speed.speed == step,
                        onClick = { container.queueController.setPlaybackSpeed(step) },
                        label = { Text("${step}x") },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Keep pitch at speed",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The switch shows the controller's value and only sends changes back. It flips
                // only after speed state emits the new flag.
                Switch(
                    checked = speed.preservePitch,
                    onCheckedChange = { container.queueController.setPreservePitch(it) },
                )
            }
            // The caption follows the same preservePitch flag as the switch.
            Text(
                text = if (speed.preservePitch) {
                    "Pitch stays put while the tempo changes."
                } else {
                    "Pitch rises and falls with the tempo."
                },
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // --- Lyrics ------------------------------------------------------------
            Spacer(Modifier.height(20.dp))
            // Given the live position on every recomposition, so the highlighted lyric line moves
            // as playback advances.
            LyricsSection(lyrics, playback.positionMs)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Turns the repository result into screen state. Whether the lines are synced is worked out once
 * here, not on every position update.
 */
private fun LyricsResult.toLyricsUiState(): LyricsUiState = when (this) {
    is LyricsResult.Found -> LyricsUiState.Found(lines, source, lyricsAreSynced(lines))
    is LyricsResult.Unavailable -> LyricsUiState.Unavailable(reason)
}

/**
 * Draws one of four lyrics states. It scrolls only for synced lyrics and only when the active line
 * changes.
 */
@Composable
private fun LyricsSection(
    state: LyricsUiState?,
    positionMs: Long,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = "Lyrics", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(8.dp))
        // Null means no track, not a failure. For Unavailable, a reason that already ends with "."
        // is shown as-is. Otherwise it is wrapped, so "no match" becomes "Lyrics unavailable — no
        // match.".
        when (state) {
            null -> Text(
                text = "Play a track to see its lyrics.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is LyricsUiState.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                Text(
                    text = "  Loading lyrics…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            is LyricsUiState.Found -> {
                Text(
                    text = if (state.synced) "Synced lyrics • ${state.source}" else "Lyrics • ${state.source}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Unsynced lyrics use -1, so no line is bold and the scroll effect below never
                // fires. The same holds for any index currentLyricsIndex returns below 1.
                val activeIndex = if (state.synced) currentLyricsIndex(state.lines, positionMs) else -1
                val listState = rememberLazyListState()
                // Scroll so the line before the active one stays in view.
                LaunchedEffect(activeIndex) {
                    if (activeIndex > 0) listState.animateScrollToItem((activeIndex - 1).coerceAtLeast(0))
                }
                // The fixed height is needed because this list sits inside the player's vertically
                // scrolling Column. Without a bounded height, the lazy list would be measured with
                // infinite height.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxWidth().height(280.dp),
                ) {
                    // No item key is given, so rows are identified by position. Only the row whose
                    // index equals activeIndex gets the bold primary style.
                    itemsIndexed(state.lines) { index, line ->
                        Text(
                            text = line.text,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (index == activeIndex) FontWeight.Bold else FontWeight.Normal,
                            color = if (index == activeIndex) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                        )
                    }
                }
            }
            is LyricsUiState.Unavailable -> Text(
                text = if (state.reason.endsWith(".")) state.reason else "Lyrics unavailable — ${state.reason}.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Queue list screen, shown either inside the player or on its own. Tapping a row plays that queue
 * slot by its position, and the playlist menu actions write to the local playlist store.
 */
@Suppress("LongParameterList")
@Composable
fun QueueScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onAlbumClick: (String) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
) {
    val queueState by container.queueController.queueState.collectAsState()
    // Local playlists are collected so each row's menu can offer them as targets.
    val localPlaylists by container.localPlaylistStore.playlists.collectAsState()
    // The playlist writes are launched in this composition's scope, so any write still running is
    // cancelled when the queue screen leaves composition.
    val scope = rememberCoroutineScope()
    // The shared track-action handlers get the album, artist and back callbacks passed into this
    // screen.
    val actions = rememberTrackActions(container, onAlbumClick, onArtistClick, onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
            }
            Text(
                text = "Queue",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // An empty queue shows only a message and no list.
        if (queueState.tracks.isEmpty()) {
            Text(
                text = "The queue is empty.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // Play-next and add-to-queue go straight to the controller. The two playlist callbacks
            // call suspend helpers, so each is launched in the remembered scope. A row is marked
            // as playing when its index equals the queue's currentIndex.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The key sees both index and track, so a track queued twice still gets two rows.
                itemsIndexed(queueState.tracks, key = { index, track -> "$index:${track.videoId}" }) { index, track ->
                    // Highlighting and onClick go by queue position, not by track, so a track queued
                    // twice marks and plays only its own slot. The row's overflow button holds the
                    // track menu.
                    TrackRow(
                        track = track,
                        onClick = { container.queueController.playQueueItem(index) },
                        onPlayNext = { container.queueController.playNext(it) },
                        onAddToQueue = { container.queueController.addToQueue(it) },
                        playlists = localPlaylists,
                        onAddToPlaylist = { playlist, t ->
                            scope.launch { addTrackToPlaylist(container.localPlaylistStore, playlist, t) }
                        },
                        trackActions = actions,
                        onCreatePlaylistAndAdd = { name, t ->
                            scope.launch { createPlaylistAndAddTrack(container.localPlaylistStore, name, t) }
                        },
                        isCurrentlyPlaying = index == queueState.currentIndex,
                    )
                }
            }
        }
    }
}

/**
 * The progress slider over 0..1. [onValueChange] follows the drag; [onScrubEnd] runs once the
 * thumb is released, which is where the player seeks.
 */
@Composable
private fun PlayerScrubber(
    value: Float,
    scrubbing: Boolean,
    onValueChange: (Float) -> Unit,
    onScrubEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The value is clamped to 0..1 before it reaches the Slider. For example, a position a little
    // past the duration that gives 1.02 is drawn as 1.0. onValueChangeFinished fires on release
    // and is what starts the seek.
    Slider(
        value = value.coerceIn(0f, 1f),
        onValueChange = onValueChange,
        modifier = modifier,
        onValueChangeFinished = onScrubEnd,
        // The thumb turns to the text colour while held, so the drag shows apart from playback.
        colors = SliderDefaults.colors(
            thumbColor = if (scrubbing) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
        ),
    )
}
