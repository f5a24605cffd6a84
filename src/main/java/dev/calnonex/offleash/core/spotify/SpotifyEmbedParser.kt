package dev.calnonex.offleash.core.spotify

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads Spotify's embed page, `open.spotify.com/embed/playlist/{id}`, whose state is embedded as a
 * `__NEXT_DATA__` JSON island.
 *
 * ## What the island carries
 *
 * ```
 *   props.pageProps.state.data.entity = {
 *     name,
 *     trackList: [ { title, subtitle, duration (ms), ... } ]
 *   }
 * ```
 *
 * `subtitle` is the artist list, comma-joined, with non-breaking spaces (`U+00A0`) standing in
 * for plain ones.
 *
 * ## When the data is missing
 *
 *  * **No `state`, and `pageProps.status` is `404`** → [SpotifyEmbedResult.NotPublic].
 *  * **No `state`, no 404** → [SpotifyEmbedResult.Unreadable].
 *  * **`trackList` reaching [EMBED_TRACK_CEILING]** → the listing is marked `complete = false`,
 *    since the response may hold only part of the playlist.
 *
 * Tracks with no `title` are skipped.
 */
public object SpotifyEmbedParser {

    /**
     * Track count at which the embed response may be truncated. A listing holding this many
     * tracks or more is not treated as complete.
     */
    public const val EMBED_TRACK_CEILING: Int = 100

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Lazy `.*?` stops at the first `</script>` after the opening tag, and DOT_MATCHES_ALL lets
     * the JSON span several lines.
     */
    private val NEXT_DATA_PATTERN = Regex(
        """<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    public fun parse(html: String): SpotifyEmbedResult {
        val island = NEXT_DATA_PATTERN.find(html)?.groupValues?.get(1)
            ?: return SpotifyEmbedResult.Unreadable("no embedded playlist data in the page")
        // A malformed island and a top-level value that is not an object both end up as
        // Unreadable.
        val root = try {
            json.parseToJsonElement(island).jsonObject
        } catch (_: Exception) {
            return SpotifyEmbedResult.Unreadable("embedded playlist data did not parse")
        }

        val pageProps = (root["props"] as? JsonObject)
            ?.get("pageProps") as? JsonObject
            ?: return SpotifyEmbedResult.Unreadable("page carried no page properties")

        val state = pageProps["state"] as? JsonObject
        if (state == null) {
            // Without state, only a 404 status is recognised (the playlist is not public);
            // anything else means the page has an unexpected shape.
            val status = pageProps["status"]?.jsonPrimitive?.intOrNull
            return if (status == 404) SpotifyEmbedResult.NotPublic
            else SpotifyEmbedResult.Unreadable("page carried no playlist state")
        }

        val entity = (state["data"] as? JsonObject)?.get("entity") as? JsonObject
            ?: return SpotifyEmbedResult.Unreadable("page carried no playlist entity")

        // A blank name is treated the same as a missing one.
        val name = entity["name"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() }
            ?: return SpotifyEmbedResult.Unreadable("playlist carried no name")

        val trackList = entity["trackList"] as? JsonArray
            ?: return SpotifyEmbedResult.Unreadable("playlist carried no track list")

        // Entries that are not objects, or have no usable title, are dropped without failing the
        // whole listing.
        val tracks = trackList.mapNotNull { parseTrack(it as? JsonObject) }

        // Reaching the ceiling may mean a truncated response, so the listing is then not exhaustive.
        return SpotifyEmbedResult.Found(
            SpotifyPlaylistListing(
                name = name,
                tracks = tracks,
                totalCount = null,
                complete = trackList.size < EMBED_TRACK_CEILING,
            ),
        )
    }

    private fun parseTrack(record: JsonObject?): SpotifyTrackEntry? {
        if (record == null) return null
        val title = record["title"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val artists = record["subtitle"]?.jsonPrimitive?.contentOrNull
            ?.replace('\u00A0', ' ')
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        // A missing or non-integer duration counts as 0. With the rounding below, 1499 ms gives 1
        // s and 1500 ms gives 2 s.
        val durationMs = record["duration"]?.jsonPrimitive?.intOrNull ?: 0
        // ms → s, rounded.
        val durationS = (durationMs + 500) / 1000
        return SpotifyTrackEntry(title = title, artists = artists, durationSeconds = durationS)
    }
}
