package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.model.Track

/**
 * Scores candidate [Track]s (from the catalog provider) against a Spotify
 * source track.
 *
 * Weights: title 0.45 / artist 0.30 / duration 0.25. The winning track must
 * score at least [MATCH_THRESHOLD].
 */
object TrackMatcher {

    /** Minimum total score to accept a candidate as the track. */
    const val MATCH_THRESHOLD = 0.62

    /** Scores within this epsilon are a tie, broken by version-marker penalty, then album. */
    const val TIE_WINDOW = 0.05

    /** Weighted best match at or above the threshold, or null. */
    fun bestMatch(source: SpotifyTrackEntry, candidates: List<Track>): Track? =
        candidates.asSequence()
            .map { it to score(source, it) }
            .filter { (_, s) -> s >= MATCH_THRESHOLD }
            .sortedWith { (a, sa), (b, sb) ->
                val delta = sb - sa
                if (kotlin.math.abs(delta) > TIE_WINDOW) {
                    if (delta > 0) 1 else -1
                } else {
                    // Within the tie window: fewer unrequested version markers
                    // wins, then a real album over none.
                    tieBreak(source, a, b)
                }
            }
            .map { it.first }
            .firstOrNull()

    /** Composite 0..1 score. */
    fun score(source: SpotifyTrackEntry, candidate: Track): Double {
        val t = tokenSimilarity(normalizeTitle(source.title), normalizeTitle(candidate.title))
        val a = artistScore(source, candidate)
        val d = durationScore(source.durationSeconds, candidate.durationSec)
        return TITLE_WEIGHT * t + ARTIST_WEIGHT * a + DURATION_WEIGHT * d
    }

    private const val TITLE_WEIGHT = 0.45
    private const val ARTIST_WEIGHT = 0.30
    private const val DURATION_WEIGHT = 0.25

    /** A candidate carrying version markers the source did NOT request is usually the wrong recording. */
    private val VERSION_MARKERS = listOf(
        "live", "cover", "karaoke", "tribute", "instrumental", "sped up", "slowed", "nightcore",
        "8d audio", "reverb", "music video", "official video", "lyric video", "visualizer",
    )

    private fun tieBreak(source: SpotifyTrackEntry, a: Track, b: Track): Int {
        val penaltyA = versionMarkerPenalty(source, a)
        val penaltyB = versionMarkerPenalty(source, b)
        if (penaltyA != penaltyB) return penaltyA - penaltyB // fewer unrequested markers sorts first
        // Then prefer a track that carries an album over one without.
        val albumA = if (a.album.isNullOrBlank()) 0 else 1
        val albumB = if (b.album.isNullOrBlank()) 0 else 1
        return albumB - albumA
    }

    /** How many version markers the candidate has that the source never asked for. */
    private fun versionMarkerPenalty(source: SpotifyTrackEntry, c: Track): Int {
        val src = source.title.lowercase()
        val cand = c.title.lowercase()
        return VERSION_MARKERS.count { cand.contains(it) && !src.contains(it) }
    }

    private fun artistScore(source: SpotifyTrackEntry, c: Track): Double {
        if (source.artists.isEmpty()) return 0.0
        val candidateArtists = c.artists.map { normalize(it) }
        val candidateTitle = normalize(c.title)
        var hit = 0.0
        for (artist in source.artists) {
            val n = normalize(artist)
            if (n.isEmpty()) continue
            val matched =
                candidateArtists.any { it == n || it.contains(n) || n.contains(it) } ||
                    candidateTitle.contains(n)
            if (matched) hit += 1.0
        }
        return hit / source.artists.size
    }

    private fun durationScore(sourceSeconds: Int, candidateSeconds: Int?): Double {
        if (candidateSeconds == null || sourceSeconds <= 0) return 0.5
        return when (kotlin.math.abs(sourceSeconds - candidateSeconds)) {
            in 0..2 -> 1.0
            in 3..5 -> 0.8
            in 6..10 -> 0.5
            in 11..15 -> 0.25
            else -> 0.0
        }
    }

    /** Token overlap in 0..1. */
    private fun tokenSimilarity(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        val ta = a.split(' ').filter { it.isNotEmpty() }.toSet()
        val tb = b.split(' ').filter { it.isNotEmpty() }.toSet()
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val inter = ta.intersect(tb).size.toDouble()
        return (2.0 * inter) / (ta.size + tb.size) // Sørensen–Dice
    }

    /** Strip common noise so "Song (feat. X) - Remastered 2011" matches "Song". */
    fun normalizeTitle(title: String): String {
        var s = title
        // Remove bracketed noise: (feat. ..), [Official Video], (Remastered 2011), etc.
        s = NOISE_BRACKETS.replace(s, " ")
        s = NOISE_SQUARE.replace(s, " ")
        s = FEAT_TAIL.replace(s, " ")
        // Cut a trailing " - suffix" when it names a version marker, a
        // remaster or an edit.
        val dash = s.indexOf(" - ")
        if (dash > 0) {
            val suffix = s.substring(dash + 3).lowercase()
            when {
                VERSION_MARKERS.any { suffix.contains(it) } -> s = s.substring(0, dash)
                "remaster" in suffix || "edit" in suffix -> s = s.substring(0, dash)
            }
        }
        return normalize(s)
    }

    fun normalize(text: String): String =
        text.lowercase()
            .replace(NON_WORD, " ")
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    private val NOISE_BRACKETS = Regex("\\((?:remaster(?:ed)?[^)]*|official[^)]*|feat\\.[^)]*|ft\\.[^)]*|with [^)]*|from [^)]*|mono|stereo|single version|radio edit|\\d{4} remaster[^)]*)\\)", RegexOption.IGNORE_CASE)
    private val NOISE_SQUARE = Regex("\\[(?:official[^]]*|audio|video|lyric[^]]*|hd|4k)\\]", RegexOption.IGNORE_CASE)
    private val FEAT_TAIL = Regex("", RegexOption.IGNORE_CASE)
    private val NON_WORD = Regex("")
}
