package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.spotify.SpotifyEmbedResult
import dev.calnonex.offleash.core.spotify.SpotifyPlaylistReader
import dev.calnonex.offleash.core.spotify.SpotifyTrackEntry
import dev.calnonex.offleash.core.spotify.TrackMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Imports a public Spotify playlist into a local playlist by matching each
 * listed track against the song search. Tracks without a match are not
 * guessed at; they are listed in the report.
 */
class SpotifyImporter(
    private val reader: SpotifyPlaylistReader,
    private val searchSongs: (String) -> List<Track>,
    private val store: LocalPlaylistStore,
) {

    data class Report(
        val playlistId: String,
        val playlistName: String,
        val tracksRead: Int,
        /** The playlist's declared total, when the listing disclosed it. */
        val playlistTotal: Int?,
        /** False when the listing was a subset of a longer playlist. */
        val listingComplete: Boolean,
        val importedCount: Int,
        val alreadyHadCount: Int,
        val unmatched: List<SpotifyTrackEntry>,
    )

    sealed interface Outcome {
        /** The playlist is not public; nothing is imported. */
        data object NotPublic : Outcome

        /** The reader could not read the playlist; [detail] says why. */
        data class Unreadable(val detail: String) : Outcome

        data class Done(val report: Report) : Outcome
    }

    /** @param onProgress (processed, total), called after each track is resolved. */
    suspend fun import(
        playlistId: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): Outcome = withContext(Dispatchers.IO) {
        when (val result = reader.read(playlistId)) {
            SpotifyEmbedResult.NotPublic -> Outcome.NotPublic
            is SpotifyEmbedResult.Unreadable -> Outcome.Unreadable(result.detail)
            is SpotifyEmbedResult.Found -> {
                val listing = result.listing
                val matched = mutableListOf<Track>()
                val unmatched = mutableListOf<SpotifyTrackEntry>()
                listing.tracks.forEachIndexed { index, entry ->
                    // Each entry runs a search; a cancelled import stops between entries.
                    currentCoroutineContext().ensureActive()
                    // Each entry gets its own search. An entry with no acceptable match goes to
                    // the unmatched list rather than taking the top search hit.
                    val match = TrackMatcher.bestMatch(entry, searchSongs(searchQuery(entry)))
                    if (match != null) matched += match else unmatched += entry
                    // The total here is the number of tracks read, not the playlist's declared
                    // total, so progress reaches total/total even when the listing is incomplete.
                    onProgress(index + 1, listing.tracks.size)
                }
                // The store is written once, after every entry has been resolved. A cancellation
                // during the loop therefore leaves no partial local playlist.
                val landing = store.importTracks(listing.name, matched)
                Outcome.Done(
                    Report(
                        playlistId = landing.playlist.id,
                        playlistName = listing.name,
                        tracksRead = listing.tracks.size,
                        playlistTotal = listing.totalCount,
                        listingComplete = listing.complete,
                        importedCount = landing.addedCount,
                        alreadyHadCount = landing.alreadyHadCount,
                        unmatched = unmatched,
                    ),
                )
            }
        }
    }

    private companion object {
        /**
         * The query is the title plus the first artist, with null or blank parts dropped. For
         * example, "Song" with artists [A, B] gives "Song A". A blank title with no artists gives
         * an empty query.
         */
        fun searchQuery(entry: SpotifyTrackEntry): String =
            listOf(entry.title, entry.artists.firstOrNull())
                .filter { !it.isNullOrBlank() }
                .joinToString(" ")
    }
}
