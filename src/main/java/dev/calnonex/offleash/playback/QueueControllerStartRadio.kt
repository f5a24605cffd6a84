package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.ErrorMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Radio start: fetches the tracks related to [track] on the IO dispatcher and
 * plays them seed-first. A failure or an empty result surfaces as a named error.
 */
internal suspend fun QueueController.startRadioRelated(epochAtStart: Int, track: Track) {
    // The fetch runs on the IO dispatcher; the epoch and job checks below run back in the caller's
    // context.
    val related = try {
        withContext(Dispatchers.IO) { fetchRadioRelated(track) }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled radio start is never shown to the user as a named error.
        throw e
    } catch (e: Exception) {
        // A failure from a superseded queue is dropped without setting an error message.
        if (epochAtStart != queueEpoch) {
            // A newer queue took over; clear the spinner only if no other job is still working.
            if (resolveJob?.isActive != true &&
                autoplayJob?.isActive != true &&
                (radioJob === currentCoroutineContext()[Job] || radioJob?.isActive != true)
            ) {
                // This job still counts as active while it runs this check, so being radioJob
                // itself is treated as finished.
                setResolving(false)
            }
            return
        }
        setResolving(false)
        _namedError.value = ErrorMessages.userMessage(e)
        return
    }
    // Checked again after a successful fetch, because the queue may have changed while it ran.
    if (epochAtStart != queueEpoch) {
        // A newer queue took over; clear the spinner only if no other job is still working.
        if (resolveJob?.isActive != true &&
            autoplayJob?.isActive != true &&
            (radioJob === currentCoroutineContext()[Job] || radioJob?.isActive != true)
        ) {
            setResolving(false)
        }
        return
    }
    if (related.isEmpty()) {
        // Surface the empty result instead of silently playing the seed alone.
        setResolving(false)
        _namedError.value = "YouTube returned no radio tracks for this song."
        return
    }
    // Index 0 starts playback at the seed, which buildRadioQueue always places first.
    val queue = buildRadioQueue(track, related, audioVersionInRadioProvider())
    playTracks(queue, 0)
}
