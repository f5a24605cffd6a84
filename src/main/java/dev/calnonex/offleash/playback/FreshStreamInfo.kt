package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.api.YoutubeiContext
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track

/**
 * Stream info for [track] fetched with [pairContext] and the current quality
 * preference.
 */
private suspend fun QueueController.freshStreamInfo(
    track: Track,
    pairContext: YoutubeiContext,
): StreamInfo =
    client.streamInfo(track.videoId, pairContext, qualityProvider())
