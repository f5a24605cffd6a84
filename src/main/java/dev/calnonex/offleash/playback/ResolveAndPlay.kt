package dev.calnonex.offleash.playback

import android.net.Uri
import android.os.SystemClock

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadedPlayback
import dev.calnonex.offleash.ui.ErrorMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

/**
 * Resolve the stream for the current track and hand it to the player.
 * [isRetry] marks an auto-retry so diagnostics log it as part of the same
 * attempt.
 */
private suspend fun QueueController.resolveAndPlay(
    track: Track,
    isRetry: Boolean = false,
    preserveDiagnostics: Boolean = false,
    forceStream: Boolean = false,
    recoverySeekMs: Long = -1L,
    resumePlayback: Boolean = true,
    stashAtStart: QueueController.PrefetchedNext? = null,
) {
    // A retry or a player resolve logs into the current attempt; anything
    // else starts a new one.
    if (isRetry) {
        // Checked first, so a retry with preserveDiagnostics still logs as a retry.
        diagnostics.log("resolve", "retry for track ${track.videoId}")
    } else if (preserveDiagnostics) {
        diagnostics.log("resolve", "player resolve for track ${track.videoId}")
    } else {
        diagnostics.startAttempt("track ${track.videoId} — ${track.title}")
    }

    // Record the network this attempt is riding.
    diagnostics.recordNetworkFrom(context)

    // A downloaded track plays from its local file, with no network
    // resolution. A failed lookup falls back to the network.
    val local: DownloadedPlayback? = if (forceStream) null else try {
        // forceStream skips this lookup, so a local file can never be chosen.
        localFileProvider(track)
    } catch (e: Exception) {
        diagnostics.log(
            "download",
            "local download lookup failed (${e.javaClass.simpleName}) — using the network",
        )
        null
    }
    if (local != null) {
        diagnostics.log(
            "download",
            "playing the downloaded file for track ${track.videoId} — no network resolution",
        )
        handToPlayer(
            track, Uri.fromFile(local.file), local.mimeType,
            recoverySeekMs = recoverySeekMs, resumePlayback = resumePlayback,
        )
        // Returning here skips both the prefetch check and the network resolve.
        return
    }

    // A prefetched resolution serves this transition only when the
    // prefetch's verdict for it is TAKE.
    if (stashAtStart != null &&
        prefetchConsumeVerdict(
            stashAtStart.entry,
            track,
            isRetry,
            recoverySeekMs,
            SystemClock.elapsedRealtime() - stashAtStart.takenAtMs,
        ) == PrefetchConsume.TAKE
    ) {
        // The verdict is based on the stash's age from elapsedRealtime, which keeps counting
        // through deep sleep.
        val playback = stashAtStart.playback
        diagnostics.log(
            "prefetch",
            "transition to ${track.videoId} served by the prefetched resolution " +
                "— no resolve paid at the track boundary",
        )
        handToPlayer(
            track, Uri.parse(playback.info.url), playback.info.mimeType,
            playback.info.url, playback.windowBytes, recoverySeekMs, resumePlayback,
        )
        return
    }
    val resolved = try {
        resolveWithRoads(track, isRetry)
    } catch (e: CancellationException) {
        // Settle the resolving flag only for this attempt's own death, and
        // only when no autoplay or radio job is still active.
        if (resolveJob === currentCoroutineContext()[Job]) {
            val superseded = autoplayJob?.isActive == true || radioJob?.isActive == true
            if (!superseded) {
                setResolving(false)
            }
        }
        // Rethrown so cancellation still propagates after the flag is handled.
        throw e
    } catch (e: Exception) {
        // A failed autoplay/radio track may be skipped instead of surfacing
        // the error.
        if (trySkipFailedAutoplayTrack(track, "resolve", player.playWhenReady)) {
            // A skipped track returns without clearing the resolving flag or setting an error.
            return
        }
        // The flag is cleared before the error is published.
        setResolving(false)
        _namedError.value = ErrorMessages.userMessage(e)
        // If we were mid-playback, pause the old stream
        player.pause()
        syncPlaybackState() // Re-render controls
        return
    }
    // Network resolution is reached only with no local file and no prefetch verdict of TAKE.
    handToPlayer(
        track, Uri.parse(resolved.info.url), resolved.info.mimeType,
        resolved.info.url, resolved.windowBytes, recoverySeekMs, resumePlayback,
    )
}
