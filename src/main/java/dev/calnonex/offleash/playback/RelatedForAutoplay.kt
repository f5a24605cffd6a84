package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

/**
 * The seed's related tracks, for the autoplay refill.
 */
private suspend fun QueueController.relatedForAutoplay(seed: Track): List<Track> =
    client.related(seed.videoId)
