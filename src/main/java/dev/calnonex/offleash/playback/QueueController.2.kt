package dev.calnonex.offleash.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.api.YoutubeiContext
import dev.calnonex.offleash.core.api.YoutubeiContexts
import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.error.isAuthRefusal
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.PlayQueue
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.core.playback.ResolvedStream
import dev.calnonex.offleash.data.DownloadedPlayback
import dev.calnonex.offleash.data.RangeInterceptor
import dev.calnonex.offleash.data.RecentsStore
import dev.calnonex.offleash.data.StreamWindowStore
import dev.calnonex.offleash.ui.ErrorMessages
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The playback facade — owns the [PlayQueue], autoplay, the end-of-queue handoff and the transport
 * intents, and exposes the queue and player state the UI reads.
 *
 * A track is resolved to a playable stream only when it is about to play; the next track is
 * resolved ahead while the current one plays and is used at the transition while that held
 * resolution is still fresh (see [maybePrefetchNext]/[resolveAndPlay]).
 *
 * A downloaded file from [localFileProvider] is preferred over a live resolve. A downloaded file
 * that fails in the player is streamed once instead ([localFallbackUsed]), tracked separately
 * from [retriedCurrentTrack] so an HTTP 403 on the live path can still re-resolve once.
 *
 * Every user gesture bumps [queueEpoch] so an in-flight resolve for an older intent bows out.
 *
 * @param bearerProvider the signed-in account's bearer; defaults to always-null.
 * @param revalidateSession re-derives the session once when the account road is refused as
 *   signed out; returns null when no session is live. Unwired by default.
 * @param onSpeedStateChanged persists [SpeedUiState] on change; defaults to a no-op.
 * @param initialSpeedState the persisted speed restored on construction.
 */
class QueueController(
    private val context: Context,
    private val client: YoutubeiClient,
    private val player: ExoPlayer,
    private val recentsStore: RecentsStore,
    /** The playback diagnostics recorder; defaults to a private instance. */
    val diagnostics: PlaybackDiagnostics = PlaybackDiagnostics(),
    private val sessionProvider: () -> AuthSession? = { null },
    private val bearerProvider: () -> String? = { null },
    private val revalidateSession: (suspend () -> AuthSession?)? = null,
    // Null means no window ladder: the resolved URL is handed to the player unprobed.
    private val probeClient: OkHttpClient? = null,
    // Per-URL winning-window memory shared with [RangeInterceptor].
    private val streamWindows: StreamWindowStore? = null,
    private val qualityProvider: () -> QualityPreference = { QualityPreference.HIGH },
    // Defaults to "no download exists", so playback stays entirely online.
    private val localFileProvider: (Track) -> DownloadedPlayback? = { null },
    private val audioVersionInRadioProvider: () -> Boolean = { false },
    private val initialSpeedState: SpeedUiState = SpeedUiState(),
    private val onSpeedStateChanged: (SpeedUiState) -> Unit = {},
) {
    private var autoplayJob: Job? = null
    private var consecutiveAutoplayFailures = 0
    private var currentLocalVideoId: String? = null
    private var keepDiagnosticsAttempt = false
    private var localFallbackUsed = false
    private var prefetchJob: Job? = null
    private var prefetchTarget: Track? = null
    private var prefetchedNext: PrefetchedNext? = null

    /** Monotonic gesture counter; an in-flight resolve for an older value bows out. */
    private var queueEpoch = 0
    private var radioJob: Job? = null
    private var recoveryCascadeSkips = 0
    private var resolveJob: Job? = null
    private var retriedCurrentTrack = false
    private var revalidatedCurrentTrack = false
    private var sleepTimerJob: Job? = null
    private var streamRecoveryAttempts = 0

    private val queue = PlayQueue(Random.Default)
    // A SupervisorJob keeps one failed child from cancelling the rest. Player calls stay on Main;
    // IO work hops explicitly with withContext.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Tracks appended by the autoplay chain — the only entries a failure may silently skip.
    private val autoplayEntries = mutableListOf<Track>()

    /** The last observed queue index; a change resets the per-track retry state. */
    private var lastQueueIndex: Int = -1

    private val _queueState = MutableStateFlow(QueueUiState())
    val queueState: StateFlow<QueueUiState> = _queueState.asStateFlow()

    private val _playbackState = MutableStateFlow(PlaybackUiState())
    val playbackState: StateFlow<PlaybackUiState> = _playbackState.asStateFlow()

    private val _namedError = MutableStateFlow<String?>(null)

    /** The surfaced playback error, cleared via [clearError]. */
    val namedError: StateFlow<String?> = _namedError.asStateFlow()

    private val _sleepTimerState = MutableStateFlow(SleepTimerState())

    /** The sleep-timer arming state. */
    val sleepTimerState: StateFlow<SleepTimerState> = _sleepTimerState.asStateFlow()

    private val _sleepTimerRemainingMs = MutableStateFlow<Long?>(null)

    /** The timed-mode countdown (ms), refreshed ~2×/sec; null when not armed. */
    val sleepTimerCountdownMs: StateFlow<Long?> = _sleepTimerRemainingMs.asStateFlow()

    private val _speedState = MutableStateFlow(initialSpeedState)

    /** Live playback-speed state. */
    val speedState: StateFlow<SpeedUiState> = _speedState.asStateFlow()

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                syncPlaybackState()
                // Any READY clears the resolving indicator. Only READY with playWhenReady counts
                // as a successful play.
                if (playbackState == Player.STATE_READY) {
                    setResolving(false)
                    if (player.playWhenReady) {
                        // A successful play ends any player-error cascade.
                        consecutiveAutoplayFailures = 0
                        recoveryCascadeSkips = 0
                        SplashGate.markPlaybackHappened()
                        diagnostics.recordReady()
                    }
                }
                if (playbackState == Player.STATE_ENDED) {
                    onTrackEnded()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                syncPlaybackState()
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A repeating item never reaches STATE_ENDED, so its repeat is the track end for
                // the end-of-track sleep timer.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT &&
                    sleepTimerShouldStopAtTrackEnd(_sleepTimerState.value)
                ) {
                    // Read before cancelling; after cancel, isActive is false.
                    val interruptedContinuation = autoplayJob?.isActive == true
                    autoplayJob?.cancel()
                    autoplayJob = null
                    resolveJob?.cancel()
                    queueEpoch++
                    clearResolvingIfOrphaned(interruptedContinuation)
                    cancelSleepTimer()
                    player.pause()
                    syncPlaybackState()
                    diagnostics.log("sleep-timer", "end of track reached — playback stopped")
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val httpStatus = httpStatusFromCauseChain(error)
                val causeChain = generateSequence(error as Throwable?) { it.cause }
                    .map { it::class.java.simpleName }
                    .toList()
                diagnostics.recordPlayerError(error.errorCode, error.javaClass.simpleName, causeChain)

                // An error that lands while a resolve is already in flight is stale: that resolve
                // already carries this track's answer.
                if (playerErrorIsStale(resolveJob?.isActive == true)) {
                    diagnostics.log(
                        "recovery",
                        "player error ${error.errorCode} arrived while a resolve is already in flight — stale, ignored",
                    )
                    return
                }
                val current = queue.current()
                val resumePositionMs = player.currentPosition.coerceAtLeast(0L)
                // The paused or playing intent at the moment of the error carries into the
                // recovery, so a failure while paused does not start playback.
                val expectPlayback = player.playWhenReady
                val usedLocalFileForCurrent = current != null && currentLocalVideoId == current.videoId
                // A single-entry queue never counts as having a next candidate, whatever peekNext
                // returns.
                val hasNextCandidate = queue.tracks.size > 1 && queue.peekNext() != null
                val action = playerErrorRecoveryDecision(
                    error.errorCode,
                    httpStatus,
                    usedLocalFileForCurrent,
                    localFallbackUsed,
                    retriedCurrentTrack,
                    streamRecoveryAttempts,
                    hasNextCandidate,
                    recoveryCascadeSkips,
                    queue.tracks.size,
                )
                when (action) {
                    // forceStream follows localFallbackUsed, so a downloaded file that already
                    // failed is not tried again on the re-resolve.
                    PlayerErrorRecoveryAction.RE_RESOLVE_REFUSED -> {
                        retriedCurrentTrack = true
                        diagnostics.log(
                            "retry",
                            "HTTP 403 — re-resolving the same track once, resuming at ${resumePositionMs}ms",
                        )
                        current?.let {
                            resolveAndPlay(
                                it,
                                isRetry = true,
                                recoverySeekMs = resumePositionMs,
                                forceStream = localFallbackUsed,
                                resumePlayback = expectPlayback,
                            )
                        }
                        syncPlaybackState()
                        return
                    }
                    PlayerErrorRecoveryAction.RE_RESOLVE_IO -> {
                        streamRecoveryAttempts++
                        diagnostics.log(
                            "recovery",
                            "player error ${error.errorCode} (IO class) — re-resolving the same track (attempt ${streamRecoveryAttempts}/3), resuming at ${resumePositionMs}ms",
                        )
                        current?.let {
                            resolveAndPlay(
                                it,
                                isRetry = true,
                                recoverySeekMs = resumePositionMs,
                                forceStream = localFallbackUsed,
                                resumePlayback = expectPlayback,
                            )
                        }
                        syncPlaybackState()
                        return
                    }
                    PlayerErrorRecoveryAction.FALLBACK_TO_STREAM -> {
                        // The downloaded file failed in the player — stream the same track once.
                        localFallbackUsed = true
                        diagnostics.log(
                            "recovery",
                            "the downloaded file failed in the player — streaming the same track instead, resuming at ${resumePositionMs}ms",
                        )
                        current?.let {
                            resolveAndPlay(
                                it,
                                isRetry = true,
                                recoverySeekMs = resumePositionMs,
                                forceStream = true,
                                resumePlayback = expectPlayback,
                            )
                        }
                        syncPlaybackState()
                        return
                    }
                    PlayerErrorRecoveryAction.SKIP_TO_NEXT -> {
                        // Autoplay membership is by reference, so the same video queued by the
                        // user is never treated as an autoplay entry.
                        val isAutoplayTrack = current != null && autoplayEntries.any { it === current }
                        if (current != null && isAutoplayTrack && trySkipFailedAutoplayTrack(
                                current,
                                stage = "player error ${error.errorCode}",
                                resumePlayback = expectPlayback,
                            )
                        ) {
                            syncPlaybackState()
                            return
                        }
                        // An autoplay track whose skip was refused, or a user track with no next
                        // entry, falls through to the surfaced error below.
                        if (!isAutoplayTrack) {
                            val next = queue.next()
                            if (next != null) {
                                // recoveryCascadeSkips feeds the recovery decision. It resets only
                                // on READY with playWhenReady set, or on a fresh user context.
                                queueEpoch++
                                recoveryCascadeSkips++
                                diagnostics.log(
                                    "recovery",
                                    "recovery budget spent on player error ${error.errorCode} — skipping to the next track",
                                )
                                syncQueueState()
                                resolveAndPlay(next, resumePlayback = expectPlayback)
                                syncPlaybackState()
                                return
                            }
                        }
                    }
                    PlayerErrorRecoveryAction.SURFACE_ERROR -> Unit
                }
                // Even a surfaced-class error on an autoplay-appended track is first skipped,
                // within the three-in-a-row limit.
                if (action == PlayerErrorRecoveryAction.SURFACE_ERROR && current != null &&
                    trySkipFailedAutoplayTrack(
                        current,
                        stage = "player error ${error.errorCode}",
                        resumePlayback = expectPlayback,
                    )
                ) {
                    syncPlaybackState()
                    return
                }
                // Any other player error is surfaced as a named error, never a silent skip.
                player.pause()
                setResolving(false)
                _namedError.value = ErrorMessages.playerMessage(error.errorCode, httpStatus)
                syncPlaybackState()
            }
        })

        // Poll the player position so the progress stays current and the next track is prefetched.
        scope.launch {
            while (true) {
                if (player.currentMediaItem != null) {
                    syncPlaybackState()
                }
                if (player.currentMediaItem != null && prefetchDueByPosition(player.duration, player.currentPosition)) {
                    maybePrefetchNext()
                }
                // The countdown is recomputed only while armed, and is null otherwise.
                _sleepTimerRemainingMs.value = _sleepTimerState.value.takeIf { it.isArmed }
                    ?.let { sleepTimerRemainingMs(it, SystemClock.elapsedRealtime()) }
                delay(POSITION_POLL_MS)
            }
        }

        // Re-apply a persisted non-identity speed on construction.
        if (initialSpeedState != SpeedUiState()) applyPlaybackParameters(initialSpeedState)
    }

    private val playbackResolver = PlaybackResolver(client)

    /** Plays exactly one track, keeping the current diagnostics attempt. */
    fun playTestTrack(track: Track) {
        keepDiagnosticsAttempt = true
        play(track)
    }

    /** Cancels the autoplay chain and forgets its appended entries and failure count. */
    private fun resetAutoplayChain() {
        autoplayJob?.cancel()
        autoplayJob = null
        autoplayEntries.clear()
        consecutiveAutoplayFailures = 0
    }

    /** Replaces the queue with [tracks] and plays from [startIndex]. */
    fun playTracks(tracks: List<Track>, startIndex: Int) {
        if (tracks.isEmpty()) return
        queueEpoch++ // a new context supersedes any in-flight resolve
        recoveryCascadeSkips = 0
        resetAutoplayChain()
        queue.setQueue(tracks, startIndex.coerceIn(tracks.indices))
        syncQueueState()
        queue.current()?.let { resolveAndPlay(it) }
    }

    /** Convenience for single-track playback. */
    fun play(track: Track) = playTracks(listOf(track), 0)

    // --- Transport -------------------------------------------------------------------------------

    fun togglePlayPause() {
        when {
            player.isPlaying -> pausePlayback()
            // A finished or idle player restarts the current entry.
            player.playbackState == Player.STATE_ENDED || player.playbackState == Player.STATE_IDLE -> {
                autoplayJob?.cancel()
                autoplayJob = null
                queue.current()?.let { resolveAndPlay(it) }
            }
            player.currentMediaItem != null -> {
                player.play()
            }
            else -> {
                // Nothing prepared yet — resolve the head and play it.
                queue.current()?.let { resolveAndPlay(it) }
            }
        }
        syncPlaybackState()
    }

    fun pausePlayback() {
        val interruptedContinuation = autoplayJob?.isActive == true
        autoplayJob?.cancel()
        autoplayJob = null
        clearResolvingIfOrphaned(interruptedContinuation)
        player.pause()
        syncPlaybackState()
    }

    /** Stops playback and drops any in-flight resolve, continuation and prefetch. The queue is untouched. */
    fun stopPlayback() {
        autoplayJob?.cancel()
        autoplayJob = null
        queueEpoch++
        resolveJob?.cancel()
        prefetchJob?.cancel(); prefetchJob = null; prefetchTarget = null; prefetchedNext = null
        setResolving(false)
        player.stop()
        syncPlaybackState()
    }

    fun next() {
        queueEpoch++
        val next = queue.next()
        syncQueueState()
        if (next != null) {
            resolveAndPlay(next)
        } else {
            val current = queue.current()
            if (current != null) {
                continueWithAutoplay(current, fromTrackEnd = false)
            } else {
                player.pause()
                syncPlaybackState()
            }
        }
    }

    fun previous() {
        val interruptedContinuation = autoplayJob?.isActive == true
        autoplayJob?.cancel()
        autoplayJob = null
        clearResolvingIfOrphaned(interruptedContinuation)
        // Mid-track returns to the start; near the start it steps back.
        if (player.currentPosition > PREVIOUS_RESTART_THRESHOLD_MS) {
            player.seekTo(0L); return
        }
        val previous = queue.previous()
        syncQueueState()
        if (previous != null) {
            queueEpoch++
            resolveAndPlay(previous)
        } else {
            player.seekTo(0L)
        }
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs.coerceAtLeast(0L))
        syncPlaybackState()
    }

    fun toggleShuffle() = setShuffle(!queue.shuffle)

    fun setShuffle(enabled: Boolean) {
        queue.shuffle = enabled
        syncQueueState()
    }

    fun setRepeatMode(mode: RepeatMode) {
        queue.repeatMode = mode
        // Only ONE is handed to the player. ALL is handled by the queue on track end, so the
        // player still reports STATE_ENDED.
        player.repeatMode = if (mode == RepeatMode.ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        syncQueueState()
    }

    fun cycleRepeat() {
        setRepeatMode(
            when (queue.repeatMode) {
                RepeatMode.OFF -> RepeatMode.ALL
                RepeatMode.ALL -> RepeatMode.ONE
                RepeatMode.ONE -> RepeatMode.OFF
            },
        )
    }

    /** Jumps to an absolute queue index. */
    fun playQueueItem(index: Int) {
        queueEpoch++ // a direct jump supersedes any in-flight resolve
        recoveryCascadeSkips = 0
        val interruptedContinuation = autoplayJob?.isActive == true
        resetAutoplayChain()
        // An out-of-range index leaves the queue as is. Only an orphaned spinner is cleared.
        val t = queue.playIndex(index) ?: run {
            clearResolvingIfOrphaned(interruptedContinuation)
            return
        }
        syncQueueState()
        resolveAndPlay(t)
    }

    fun addToQueue(track: Track) {
        queueEpoch++
        if (queue.tracks.isEmpty()) queue.setQueue(listOf(track), 0) else queue.append(track)
        syncQueueState()
    }

    /**
     * Queues [track] to play right after the current track without disturbing it. With no current
     * track the queue is seeded with it instead.
     */
    fun playNext(track: Track) {
        queueEpoch++
        if (queue.tracks.isEmpty() || queue.currentIndex < 0) queue.setQueue(listOf(track), 0)
        else queue.insertNext(track)
        syncQueueState()
    }

    /** Dismisses a surfaced named error. */
    fun clearError() {
        _namedError.value = null
    }

    /** Re-runs the resolve-and-play pipeline for the current track. */
    fun retryCurrent() {
        val c = queue.current() ?: return
        queueEpoch++
        autoplayJob?.cancel(); autoplayJob = null
        recoveryCascadeSkips = 0
        clearError()
        resolveAndPlay(c)
    }

    // --- Sleep timer -----------------------------------------------------------------------------

    /** Arms a timed sleep: playback pauses after [minutes]. Replaces any prior mode. */
    fun setSleepTimerMinutes(minutes: Int) {
        val now = SystemClock.elapsedRealtime()
        val armed = sleepTimerTimed(minutes, now)
        _sleepTimerState.value = armed
        _sleepTimerRemainingMs.value = sleepTimerRemainingMs(armed, now)
        sleepTimerJob?.cancel()
        sleepTimerJob = scope.launch {
            // Polls elapsedRealtime every 500 ms, a clock that keeps counting through device
            // sleep.
            while (!sleepTimerShouldPause(armed, SystemClock.elapsedRealtime())) {
                delay(POSITION_POLL_MS)
            }
            expireSleepTimer()
        }
    }

    /** Arms sleep-at-end-of-track; the end of the current track is the only trigger. */
    fun setSleepTimerEndOfTrack() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerState.value = sleepTimerEndOfTrack()
        _sleepTimerRemainingMs.value = null
    }

    /** Cancels every sleep-timer mode. */
    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerState.value = SleepTimerState()
        _sleepTimerRemainingMs.value = null
    }

    /** Time is up: drops in-flight work and pauses playback. */
    private fun expireSleepTimer() {
        autoplayJob?.cancel()
        autoplayJob = null
        queueEpoch++
        resolveJob?.cancel()
        setResolving(false)
        cancelSleepTimer()
        player.pause()
        syncPlaybackState()
        diagnostics.log("sleep-timer", "sleep timer expired — playback paused")
    }

    // --- Playback speed --------------------------------------------------------------------------

    /** Sets the playback speed, keeping the current pitch setting, and persists it. */
    fun setPlaybackSpeed(speed: Float) {
        // The speed is passed through playbackParametersFor before being stored, so the persisted
        // speed matches the applied one.
        val updated = _speedState.value.copy(speed = playbackParametersFor(speed, _speedState.value.preservePitch).speed)
        _speedState.value = updated
        onSpeedStateChanged(updated)
        applyPlaybackParameters(updated)
    }

    /** Toggles keeping the natural pitch at other speeds, and persists it. */
    fun setPreservePitch(preservePitch: Boolean) {
        val updated = _speedState.value.copy(preservePitch = preservePitch)
        _speedState.value = updated
        onSpeedStateChanged(updated)
        applyPlaybackParameters(updated)
    }

    private fun applyPlaybackParameters(state: SpeedUiState) {
        val params = playbackParametersFor(state.speed, state.preservePitch)
        player.playbackParameters = PlaybackParameters(params.speed, params.pitch)
    }

    /** Seeds the queue with a radio built from [track]. */
    fun startRadio(track: Track) {
        clearError()
        // The radio stamp is taken before the fetch. playTracks bumps the epoch again once the
        // radio lands.
        val stamp = ++queueEpoch
        setResolving(true)
        radioJob?.cancel()
        radioJob = scope.launch {
            val radio = try {
                withContext(Dispatchers.IO) { client.related(track.videoId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                diagnostics.log("radio", "radio fetch for ${track.videoId} failed (${e.javaClass.simpleName}) — playing the seed alone")
                // A failed related fetch still plays the seed alone.
                null
            }
            // A newer gesture owns the queue now.
            if (stamp != queueEpoch) return@launch
            playTracks(listOf(track) + radio.orEmpty(), 0)
        }
    }

    private fun onTrackEnded() {
        queueEpoch++
        if (sleepTimerShouldStopAtTrackEnd(_sleepTimerState.value)) {
            val interruptedContinuation = autoplayJob?.isActive == true
            autoplayJob?.cancel()
            autoplayJob = null
            resolveJob?.cancel()
            clearResolvingIfOrphaned(interruptedContinuation)
            cancelSleepTimer()
            player.pause()
            syncPlaybackState()
            diagnostics.log("sleep-timer", "end of track reached — playback stopped")
            return
        }
        val next = queue.next()
        syncQueueState()
        next?.let { resolveAndPlay(it) } ?: run {
            queue.current()?.let {
                continueWithAutoplay(
                    seed = it,
                    fromTrackEnd = true,
                )
            } ?: run {
                player.pause(); syncPlaybackState()
            }
        }
    }

    /**
     * At the end of the queue, appends related tracks for [seed] and plays on. When nothing new is
     * offered, playback pauses with a named error explaining why.
     */
    private fun continueWithAutoplay(seed: Track, fromTrackEnd: Boolean) {
        // At most one continuation runs. A second request while one is fetching is dropped.
        if (autoplayJob?.isActive == true) return
        val queueAtRequest = queue.tracks
        val indexAtRequest = queue.currentIndex
        setResolving(true)
        autoplayJob = scope.launch {
            val related: List<Track>? = try {
                withContext(Dispatchers.IO) { client.related(seed.videoId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The queue moved on while the fetch ran.
            if (queue.tracks !== queueAtRequest || queue.currentIndex != indexAtRequest) {
                if (resolveJob?.isActive != true && radioJob?.isActive != true) {
                    setResolving(false)
                }
                return@launch
            }
            // Re-checked after the fetch because the end-of-track timer may have been armed while
            // it ran.
            if (fromTrackEnd && sleepTimerShouldStopAtTrackEnd(_sleepTimerState.value)) {
                queueEpoch++
                resolveJob?.cancel()
                cancelSleepTimer()
                player.pause()
                syncPlaybackState()
                diagnostics.log("sleep-timer", "end of track reached — playback stopped")
                if (radioJob?.isActive != true) {
                    setResolving(false)
                }
                return@launch
            }
            val timer = _sleepTimerState.value
            // A timed sleep that ran out during the fetch wins over lining up more tracks.
            if (timer.isArmed && sleepTimerShouldPause(timer, SystemClock.elapsedRealtime())) {
                expireSleepTimer()
                setResolving(false)
                return@launch
            }
            // Recent plays and anything already in the queue are filtered out of the continuation.
            val recentIds = recentsStore.recents().value.mapTo(HashSet()) { it.videoId }
            val continuation = if (related == null) {
                emptyList()
            } else {
                autoplayContinuation(seed, related, queueAtRequest.mapTo(HashSet()) { it.videoId }, recentIds)
            }
            if (continuation.isEmpty()) {
                // Distinguishes "only recent plays were offered" from "nothing was offered".
                val onlyRecentPlays = related != null &&
                    autoplayContinuation(seed, related, queueAtRequest.mapTo(HashSet()) { it.videoId }).isNotEmpty()
                setResolving(false)
                player.pause()
                syncPlaybackState()
                _namedError.value = when {
                    related == null -> "Playback stopped — couldn't reach YouTube to line up a next song."
                    onlyRecentPlays -> "Playback stopped — the only next songs YouTube offered are ones you've just played."
                    else -> "Playback stopped — YouTube didn't offer a next song to autoplay."
                }
                diagnostics.log(
                    "autoplay",
                    when {
                        related == null -> "related fetch failed at end of queue"
                        onlyRecentPlays -> "continuation offered only recent plays — filtered, stopping honestly"
                        else -> "no continuation offered at end of queue"
                    },
                )
                return@launch
            }
            // Recorded before appending so the failure skip recognises these exact instances.
            autoplayEntries.addAll(continuation)
            queue.appendAll(continuation)
            syncQueueState()
            diagnostics.log("autoplay", "lined up ${continuation.size} related tracks after ${seed.videoId}")
            val next = queue.next()
            if (next != null) {
                resolveAndPlay(next)
            } else {
                setResolving(false)
                player.pause()
                syncPlaybackState()
            }
        }
    }

    /** Skips past a failed autoplay-appended track, at most three times in a row. */
    private fun trySkipFailedAutoplayTrack(failed: Track, stage: String, resumePlayback: Boolean = true): Boolean {
        // Only entries the autoplay chain appended, matched by reference, may be skipped silently.
        if (autoplayEntries.none { it === failed }) return false
        // The counter is pre-incremented, so the fourth consecutive failure returns false and is
        // surfaced. It counts even when no next entry exists, and resets on READY while playing or
        // when the chain is reset.
        if (++consecutiveAutoplayFailures > 3) return false
        val next = queue.next() ?: return false
        queueEpoch++
        diagnostics.log(
            "autoplay",
            "autoplay track ${failed.videoId} failed at $stage — skipping to ${next.videoId} ($consecutiveAutoplayFailures/3)",
        )
        syncQueueState()
        resolveAndPlay(next, resumePlayback = resumePlayback)
        return true
    }

    private fun resolveAndPlay(
        track: Track,
        isRetry: Boolean = false,
        recoverySeekMs: Long = 0L,
        forceStream: Boolean = false,
        resumePlayback: Boolean = true,
    ) {
        // The held prefetch is taken and cleared before anything else. Even when it is not for
        // this track, it is discarded, and any prefetch in flight is cancelled.
        val prefetched = prefetchedNext
        prefetchedNext = null
        prefetchJob?.cancel()
        prefetchJob = null
        prefetchTarget = null
        // Retries keep the per-track budgets (the 403 retry, revalidation, IO attempts, local
        // fallback) so each recovery path can fire only its allotted number of times for one
        // track.
        if (!isRetry) {
            retriedCurrentTrack = false
            revalidatedCurrentTrack = false
            streamRecoveryAttempts = 0
            localFallbackUsed = false
        }
        val keepAttempt = keepDiagnosticsAttempt
        keepDiagnosticsAttempt = false
        ensureServiceStarted()
        _namedError.value = null
        setResolving(true)
        resolveJob?.cancel()
        resolveJob = scope.launch {
            // The epoch is read when the coroutine first runs on Main, after the caller's own
            // bump. Any gesture that bumps it later, including queue edits that start no resolve,
            // makes every epoch check below bow out.
            val epoch = queueEpoch
            if (keepAttempt) {
                diagnostics.log("resolve", "test track ${track.videoId} — keeping the diagnostics attempt")
            }
            val local = if (forceStream) {
                null
            } else {
                try {
                    localFileProvider(track)
                } catch (e: Exception) {
                    null
                }
            }
            if (local != null) {
                handToPlayer(track, local.uri, local.mimeType, seekToMs = recoverySeekMs, resumePlayback = resumePlayback)
                return@launch
            }
            val resolved = try {
                // A held prefetch is used only on a first attempt, for the same Track instance,
                // and within 300 000 ms (5 minutes) of being taken. Retries always resolve fresh.
                if (!isRetry && prefetched != null && prefetched.entry === track &&
                    SystemClock.elapsedRealtime() - prefetched.takenAtMs <= 300_000L
                ) {
                    prefetched.playback
                } else {
                    resolveWithRoads(track, forceFresh = isRetry)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (epoch != queueEpoch) return@launch
                if (trySkipFailedAutoplayTrack(track, "resolve", resumePlayback)) return@launch
                setResolving(false)
                _namedError.value = "That one didn't load."
                return@launch
            }
            // A newer gesture superseded this resolve.
            if (epoch != queueEpoch) return@launch
            handToPlayer(
                track,
                Uri.parse(resolved.info.url),
                resolved.info.mimeType,
                resolved.info.url,
                resolved.windowBytes,
                recoverySeekMs,
                resumePlayback,
            )
        }
    }

    private fun handToPlayer(
        track: Track,
        uri: Uri,
        mimeType: String?,
        streamUrl: String? = null,
        windowBytes: Long? = null,
        seekToMs: Long = 0L,
        resumePlayback: Boolean = true,
    ) {
        if (streamUrl != null && windowBytes != null) {
            // -1 marks a classic stream URL that is fetched without a range window.
            if (windowBytes == -1L) {
                streamWindows?.recordUnshaped(streamUrl)
                diagnostics.log("player", "classic stream URL — fetches ride unshaped (no window)")
            } else {
                streamWindows?.recordWinner(streamUrl, windowBytes)
                diagnostics.recordWinningWindow(windowBytes)
            }
        }
        // A null streamUrl means the local-file path. This id is what onPlayerError uses to tell a
        // failed download from a failed stream.
        currentLocalVideoId = if (streamUrl == null) track.videoId else null
        val metadata = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artists.joinToString(", "))
            .setAlbumTitle(track.album)
            .setArtworkUri(track.thumbnailUrl?.let { Uri.parse(it) })
            .build()
        val item = MediaItem.Builder()
            .setMediaId(track.videoId)
            .setUri(uri)
            .setMimeType(mimeType)
            .setMediaMetadata(metadata)
            .build()
        player.setMediaItem(item)
        // The seek comes before prepare so a recovery resumes at the failed position instead of
        // buffering from zero first.
        if (seekToMs > 0L) player.seekTo(seekToMs)
        player.prepare()
        ensureServiceStarted()
        if (resumePlayback) player.play() else player.pause()
        syncQueueState()
        syncPlaybackState()
        // Runs on every hand-off, retries and recoveries included.
        scope.launch(Dispatchers.IO) {
            recentsStore.recordPlayed(track)
        }
        // Prefetching is re-armed on every hand-off and also from the position poll.
        maybePrefetchNext()
    }

    /** Resolves the next track ahead of its transition, unless a fresh resolution is already held. */
    private fun maybePrefetchNext() {
        val candidate = prefetchCandidate(queue.current(), queue.peekNext())
        if (candidate == null) {
            prefetchedNext = null
            return
        }
        val held = prefetchedNext
        if (held != null && held.entry === candidate &&
            SystemClock.elapsedRealtime() - held.takenAtMs <= 300_000L
        ) {
            return
        }
        if (prefetchJob?.isActive == true && prefetchTarget === candidate) return
        prefetchJob?.cancel()
        prefetchTarget = candidate
        prefetchJob = scope.launch {
            val local = try {
                localFileProvider(candidate)
            } catch (e: Exception) {
                null
            }
            // A downloaded track needs no prefetch.
            if (local != null) {
                if (prefetchTarget === candidate) prefetchedNext = null
                return@launch
            }
            val playback = try {
                // Prefetch records no diagnostics and never revalidates. Revalidating would spend
                // the once-per-track revalidatedCurrentTrack budget on a track that is not yet
                // playing, leaving none for the current track.
                resolveWithRoads(candidate, forceFresh = false, recordDiagnostics = false, allowRevalidate = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                diagnostics.log(
                    "prefetch",
                    "prefetch of ${candidate.videoId} failed (${e.javaClass.simpleName}) — the transition will resolve it live",
                )
                if (prefetchTarget === candidate) prefetchedNext = null
                return@launch
            }
            if (prefetchTarget === candidate) {
                prefetchedNext = PrefetchedNext(candidate, playback, SystemClock.elapsedRealtime())
                diagnostics.log("prefetch", "next track ${candidate.videoId} resolved ahead of its transition")
            }
        }
    }

    /**
     * Resolves [track] through the account and anonymous roads. When both refuse and the account
     * refusal is a signed-out one, the session is revalidated once and the resolve retried.
     */
    private suspend fun resolveWithRoads(
        track: Track,
        forceFresh: Boolean = false,
        recordDiagnostics: Boolean = true,
        allowRevalidate: Boolean = true,
    ): ResolvedPlayback {
        var session: AuthSession? = sessionProvider()
        while (true) {
            val stream: ResolvedStream = try {
                withContext(Dispatchers.IO) {
                    playbackResolver.resolve(track, session, qualityProvider(), forceFresh)
                }
            } catch (refused: AllRoadsRefused) {
                if (recordDiagnostics) {
                    diagnostics.recordRoadAttempt(
                        "account",
                        "refused (${refused.accountError.javaClass.simpleName})",
                    )
                    diagnostics.recordRoadAttempt(
                        "anonymous",
                        "refused (${refused.anonymousError.javaClass.simpleName})",
                    )
                    diagnostics.recordResolverOutcome(
                        YoutubeiContexts.WEB_REMIX.clientName,
                        YoutubeiContexts.WEB_REMIX.clientVersion,
                        refused.accountError.javaClass.simpleName,
                    )
                }
                // Terminates because maybeRevalidate sets revalidatedCurrentTrack before calling
                // out. A second AllRoadsRefused on the retried session gets null back and
                // rethrows, so the loop runs at most twice.
                val revalidated = if (allowRevalidate) maybeRevalidate(refused) else null
                session = revalidated ?: throw refused
                continue
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Guessed context for the diagnostics only: a live session implies the account
                // client, no session implies IOS.
                val attemptedContext = if (session != null) YoutubeiContexts.WEB_REMIX else YoutubeiContexts.IOS
                if (recordDiagnostics) {
                    if (session == null) {
                        diagnostics.recordRoadAttempt("anonymous", "refused (${e.javaClass.simpleName})")
                    }
                    diagnostics.recordResolverOutcome(
                        attemptedContext.clientName,
                        attemptedContext.clientVersion,
                        e.javaClass.simpleName,
                    )
                }
                throw e
            }
            if (recordDiagnostics) recordAttempts(stream)
            return runLadderIfNeeded(track, stream, recordDiagnostics)
        }
    }

    /** Revalidates the session once per track when the account road was refused as signed out. */
    private suspend fun maybeRevalidate(error: AllRoadsRefused): AuthSession? {
        val revalidate = revalidateSession ?: return null
        if (revalidatedCurrentTrack) return null
        val accountError = error.accountError as? OffleashException ?: return null
        if (!accountError.isAuthRefusal()) return null
        revalidatedCurrentTrack = true
        diagnostics.log("session", "account road refused as signed out — revalidating the session once")
        val session = try {
            revalidate()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            diagnostics.log("session", "revalidation failed (${e.javaClass.simpleName})")
            return null
        }
        diagnostics.log(
            "session",
            if (session != null) "revalidation returned a session — retrying the resolve once"
            else "revalidation found no live session",
        )
        return session
    }

    private fun contextByClientName(clientName: String?): YoutubeiContext? {
        if (clientName.isNullOrBlank()) return null
        return (listOf(YoutubeiContexts.WEB_REMIX) + YoutubeiContexts.ANONYMOUS_ROAD)
            .firstOrNull { it.clientName == clientName }
    }

    /** The client context that served [stream], read from its last "served:<client>" attempt. */
    private fun servedContextOf(stream: ResolvedStream): YoutubeiContext {
        // For anything else the client is read from the last outcome starting with "served". For
        // example, "served:IOS" gives "IOS", while a bare "served" gives blank and falls back to
        // the first anonymous context, then IOS.
        if (stream.servedByRoad == "account") return YoutubeiContexts.WEB_REMIX
        val servedClient = stream.attempts.lastOrNull { it.outcome.startsWith("served") }
            ?.outcome
            ?.substringAfter("served:", "")
            ?.takeIf { it.isNotBlank() }
        return contextByClientName(servedClient)
            ?: YoutubeiContexts.ANONYMOUS_ROAD.firstOrNull()
            ?: YoutubeiContexts.IOS
    }

    private fun recordAttempts(stream: ResolvedStream) {
        for (attempt in stream.attempts) {
            diagnostics.recordRoadAttempt(
                attempt.road,
                if (attempt.outcome.startsWith("served")) attempt.outcome else "refused (${attempt.outcome})",
            )
        }
        val served = servedContextOf(stream)
        diagnostics.recordResolverOutcome(served.clientName, served.clientVersion, null)
        diagnostics.recordChosenFormat(stream.info.mimeType, stream.info.bitrate, stream.info.url)
    }

    /**
     * For a URL served by the anonymous road, probes range windows from largest to smallest and
     * rotates through up to three contexts, re-resolving fresh, until a window is accepted.
     */
    private suspend fun runLadderIfNeeded(
        track: Track,
        first: ResolvedStream,
        recordDiagnostics: Boolean = true,
    ): ResolvedPlayback {
        if (first.servedByRoad != "anonymous") {
            // Only the anonymous road is probed. Other roads are served at 1048576 bytes (1024 ×
            // 1024) with no probe.
            return ResolvedPlayback(first.info, 1048576L)
        }
        if (servedContextOf(first).classicStreamUrls) {
            if (recordDiagnostics) {
                diagnostics.log(
                    "ladder",
                    "classic stream URL (${servedContextOf(first).clientName}) — no window probe; fetches ride unshaped",
                )
            }
            // -1 tells handToPlayer to record the URL as unshaped.
            return ResolvedPlayback(first.info, -1L)
        }
        val httpClient = probeClient ?: run {
            if (recordDiagnostics) {
                diagnostics.log("ladder", "no probe client wired — handing the resolved URL to the player unprobed")
            }
            return ResolvedPlayback(first.info, 1048576L)
        }
        val anonymousRoad = YoutubeiContexts.ANONYMOUS_ROAD
        if (anonymousRoad.isEmpty()) {
            if (recordDiagnostics) {
                diagnostics.log("ladder", "anonymous road has no contexts — handing the resolved URL to the player")
            }
            return ResolvedPlayback(first.info, 1048576L)
        }
        // Without the shared window store, the ladder has the single 1048576-byte rung.
        val windows: List<Long> = if (streamWindows != null) RangeInterceptor.STREAM_WINDOW_LADDER else listOf(1048576L)
        val servedContext = servedContextOf(first)
        var lastInfo = first.info
        var pair = 1
        while (pair <= 3) {
            val context = ladderContextFor(pair - 1, anonymousRoad, servedContext)
            // The first pair reuses the URL already resolved. Only pairs 2 and 3 resolve fresh
            // through another context.
            val info: StreamInfo = if (pair == 1) {
                first.info
            } else {
                try {
                    val fresh = withContext(Dispatchers.IO) {
                        playbackResolver.resolveFresh(track, context, qualityProvider())
                    }
                    if (recordDiagnostics) {
                        diagnostics.recordResolverOutcome(context.clientName, context.clientVersion, null)
                        diagnostics.recordChosenFormat(fresh.mimeType, fresh.bitrate, fresh.url)
                    }
                    fresh
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (recordDiagnostics) {
                        diagnostics.recordRoadAttempt(
                            "anonymous",
                            "resolve pair $pair/3 context ${context.clientName} refused (${e.javaClass.simpleName})",
                        )
                    }
                    if (pair >= 3) {
                        if (recordDiagnostics) {
                            diagnostics.log(
                                "ladder",
                                "final pair's resolve refused — handing the last resolved URL to the player anyway",
                            )
                        }
                        // A refused resolve on the last pair serves the last successfully resolved
                        // URL at the ladder's last window.
                        return ResolvedPlayback(lastInfo, windows.last())
                    }
                    pair++
                    continue
                }
            }
            // lastInfo advances only on a successful resolve, so a refused pair never replaces it.
            lastInfo = info

            var winner: Long? = null
            var probe: ProbeResult? = null
            var windowIndex = 0
            probing@ while (windowIndex < windows.size) {
                val window = windows[windowIndex]
                // The window under test is stored against this URL before the probe runs, because
                // the probe request carries no range of its own. A window that loses stays stored
                // until the next candidate overwrites it, and the winner stays stored once found.
                streamWindows?.recordWinner(info.url, window)
                val result = probeUrl(httpClient, info.url)
                probe = result
                if (recordDiagnostics) {
                    diagnostics.recordProbeWindow(pair, 3, context.clientName, window, result.status, result.exceptionClass)
                }
                when (windowProbeVerdict(windowIndex, windows.size, result.status)) {
                    WindowAction.WINNER -> {
                        winner = window
                        break@probing
                    }
                    WindowAction.DESCEND -> windowIndex++
                    WindowAction.STOP -> break@probing
                }
            }

            // probe stays null only for an empty ladder, which reads as "probe failed".
            val result = probe ?: ProbeResult(null, null)
            val outcome = when {
                result.status != null -> "HTTP ${result.status}"
                result.exceptionClass != null -> "probe failed (${result.exceptionClass})"
                else -> "probe failed"
            }
            val label = "probe $pair/3 context ${context.clientName}"
            if (winner != null) {
                if (recordDiagnostics) {
                    diagnostics.recordRoadAttempt("anonymous", "$label $outcome window=$winner — serving this URL")
                }
                return ResolvedPlayback(info, winner)
            }
            when (ladderProbeVerdict(pair, result.status)) {
                LadderAction.PROCEED -> {
                    if (recordDiagnostics) {
                        diagnostics.recordRoadAttempt("anonymous", "$label $outcome — serving this URL")
                    }
                    // PROCEED serves the URL at the ladder's first window even though no window
                    // won.
                    return ResolvedPlayback(info, windows.first())
                }
                LadderAction.HAND_TO_PLAYER_ANYWAY -> {
                    if (recordDiagnostics) {
                        diagnostics.recordRoadAttempt("anonymous", "$label $outcome")
                        diagnostics.log(
                            "ladder",
                            "all 3 probes refused — handing the last resolved URL to the player anyway, at the smallest window (${windows.last()} bytes)",
                        )
                    }
                    return ResolvedPlayback(info, windows.last())
                }
                LadderAction.RE_RESOLVE -> {
                    if (recordDiagnostics) {
                        diagnostics.recordRoadAttempt("anonymous", "$label $outcome — rotating context, resolving fresh")
                    }
                    pair++
                }
            }
        }
        // Reached only if the pairs run out without a return. It uses the last resolved URL at the
        // last window.
        return ResolvedPlayback(lastInfo, windows.last())
    }

    /** Fetches [url] through the probe client and reports its HTTP status or failure class. */
    private suspend fun probeUrl(client: OkHttpClient, url: String): ProbeResult =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                // Any HTTP status, 4xx and 5xx included, comes back as a result. Only transport
                // failures become an exception class. use closes the response body.
                client.newCall(request).execute().use { ProbeResult(it.code, null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ProbeResult(null, e.javaClass.simpleName)
            }
        }

    /** Clears the resolving indicator when a cancelled continuation left nothing else resolving. */
    private fun clearResolvingIfOrphaned(continuationWasInFlight: Boolean) {
        if (continuationWasInFlight && resolveJob?.isActive != true && radioJob?.isActive != true) {
            setResolving(false)
        }
    }

    private fun setResolving(resolving: Boolean) {
        val value = _playbackState.value
        if (value.isResolving != resolving) {
            _playbackState.value = value.copy(isResolving = resolving)
        }
    }

    private fun ensureServiceStarted() {
        try {
            // Called on every resolve and hand-off. A refused background start arrives as an
            // IllegalStateException subclass.
            ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
        } catch (e: IllegalStateException) {
            // A start refused by the system does not stop playback itself.
        }
    }

    private fun syncQueueState() {
        // A move to another entry resets the per-track retry state.
        if (queue.currentIndex != lastQueueIndex) {
            retriedCurrentTrack = false
            revalidatedCurrentTrack = false
            streamRecoveryAttempts = 0
            localFallbackUsed = false
            lastQueueIndex = queue.currentIndex
        }
        _queueState.value = QueueUiState(
            queue.tracks,
            queue.currentIndex,
            queue.current(),
            queue.shuffle,
            queue.repeatMode,
            queue.peekNext(),
        )
    }

    private fun syncPlaybackState() {
        val duration = player.duration
        _playbackState.value = PlaybackUiState(
            player.isPlaying,
            player.currentPosition.coerceAtLeast(0L),
            if (duration > 0L) duration else 0L,
            player.playbackState == Player.STATE_BUFFERING,
            _playbackState.value.isResolving,
        )
    }

    /** A next-track resolution held for its transition, with the time it was taken. */
    private data class PrefetchedNext(val entry: Track, val playback: ResolvedPlayback, val takenAtMs: Long)

    private data class ProbeResult(val status: Int?, val exceptionClass: String?)

    private companion object {
        /**
         * This interval paces both the position poll and the sleep-timer check.
         */
        const val POSITION_POLL_MS = 500L
        /**
         * The threshold between restarting the track and stepping to the previous entry.
         */
        const val PREVIOUS_RESTART_THRESHOLD_MS = 3000L
    }
}
