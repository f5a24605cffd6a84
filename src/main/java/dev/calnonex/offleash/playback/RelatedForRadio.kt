package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

/**
 * The related tracks for [track], used to start a radio from it.
 */
private suspend fun QueueController.relatedForRadio(track: Track): List<Track> =
    client.related(track.videoId)
