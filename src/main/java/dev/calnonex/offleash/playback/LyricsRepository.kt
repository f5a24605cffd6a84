package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.model.Track

/**
 * The player's lyrics source: synced lines from LRCLIB when the catalogue has them, otherwise
 * YouTube Music's plain lyrics. Blocking; callers fetch off the main thread and cache the result
 * in a [LyricsCache].
 */
class LyricsRepository(private val client: YoutubeiClient) {
    fun fetch(track: Track): LyricsResult =
        client.syncedLyrics(track.title, track.artists.firstOrNull().orEmpty(), track.durationSec)
            ?.let { LyricsResult.Found(it, "LRCLIB") }
            ?: client.lyrics(track.videoId)
}
