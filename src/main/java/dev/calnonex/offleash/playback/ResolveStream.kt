package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.playback.ResolvedStream

/**
 * Resolve the stream for [track] through [resolver] with the current quality
 * preference and bearer token. [forceFresh] is passed on to the resolver.
 */
private suspend fun QueueController.resolveStream(
    resolver: PlaybackResolver,
    track: Track,
    auth: AuthSession?,
    forceFresh: Boolean = false,
): ResolvedStream =
    resolver.resolve(track.videoId, auth, qualityProvider(), bearerProvider(), forceFresh)
