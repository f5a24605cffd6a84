// Replacement for the app's outside servers: builds the music-API, lyrics and Spotify answers from
// the Catalogue, in the JSON shapes the app's parsers read (YoutubeiParsers, StreamResolver,
// YoutubeiClient.lyrics/syncedLyrics, SpotifyEmbedParser). Stream and artwork URLs point at [base].
package offleash.stubs

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A JSON object of [pairs]; null values are left out, lists become arrays. */
internal fun o(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to j(it.second) })

private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { j(it) })
    else -> error("not JSON: $v")
}

internal fun errorJson(code: Int, message: String, status: String) =
    o("error" to o("code" to code, "message" to message, "status" to status))

/** Sample rates of the formats each track is offered in (16-bit mono, so bitrate = rate * 16). */
val SAMPLE_RATES = listOf(8000, 16000)

class Answers(private val cat: Catalogue, private val base: String) {

    /** The answer to `POST /youtubei/v1/[endpoint]`, or null when it names nothing in the catalogue. */
    fun youtubei(endpoint: String, body: JsonObject, refused: Set<String>): JsonObject? {
        fun s(key: String) = body[key]?.jsonPrimitive?.contentOrNull
        return when (endpoint) {
            "browse" -> s("continuation")?.let(::browseContinuation) ?: s("browseId")?.let { browse(it, s("params")) }
            "search" -> s("continuation")?.let(::searchContinuation) ?: s("query")?.let { search(it, s("params")) }
            "next" -> s("videoId")?.let { next(it, s("playlistId")) }
            "player" -> s("videoId")?.let { player(it, refused) }
            "visitor_id" -> o("responseContext" to o("visitorData" to "Cg" + java.util.UUID.randomUUID().toString().replace("-", "")))
            else -> null
        }
    }

    private fun browse(browseId: String, params: String?): JsonObject? = when {
        browseId == "FEmusic_home" -> home(params)
        browseId == "FEmusic_charts" -> charts()
        browseId == "FEmusic_moods_and_genres" -> moods()
        browseId == MOOD_CATEGORY -> cat.moods.firstOrNull { it.params == params }?.let(::moodPage)
        browseId.startsWith(LYRICS_PREFIX) -> lyricsPage(browseId.removePrefix(LYRICS_PREFIX))
        browseId.startsWith("MPREb") -> cat.album[browseId]?.let(::albumPage)
        browseId.startsWith("VL") -> cat.playlist[browseId.removePrefix("VL")]?.let(::playlistPage)
        browseId.startsWith("UC") -> cat.artist[browseId]?.let(::artistPage)
        else -> null
    }

    // ───── text, endpoints, thumbnails ─────

    private fun run(text: String, endpoint: JsonObject? = null) = o("text" to text, "navigationEndpoint" to endpoint)
    private fun text(t: String) = o("runs" to listOf(run(t)))

    /** Runs as middot-separated segments, as the parsers split bylines. */
    private fun segments(parts: List<JsonObject>) =
        o("runs" to parts.flatMapIndexed { i, r -> if (i == 0) listOf(r) else listOf(run(" • "), r) })

    private fun browseEndpoint(id: String, pageType: String?, params: String? = null) = o(
        "browseEndpoint" to o(
            "browseId" to id, "params" to params,
            "browseEndpointContextSupportedConfigs" to pageType?.let { o("browseEndpointContextMusicConfig" to o("pageType" to it)) },
        ),
    )

    private fun watch(videoId: String, playlistId: String? = null) =
        o("watchEndpoint" to o("videoId" to videoId, "playlistId" to playlistId))

    private fun thumbnails(id: String) =
        listOf(120, 544).map { o("url" to "$base/art/$id.png?size=$it", "width" to it, "height" to it) }

    private fun thumb(id: String) = o("musicThumbnailRenderer" to o("thumbnail" to o("thumbnails" to thumbnails(id))))

    private fun artistRun(id: String) = run(cat.artist.getValue(id).name, browseEndpoint(id, ARTIST))

    private fun duration(sec: Int) = "%d:%02d".format(sec / 60, sec % 60)

    // ───── items and shelves ─────

    private fun songRow(s: Song): JsonObject {
        val album = cat.album.getValue(s.albumId)
        fun flex(t: JsonObject) = o("musicResponsiveListItemFlexColumnRenderer" to o("text" to t))
        return o(
            "musicResponsiveListItemRenderer" to o(
                "thumbnail" to thumb(s.albumId),
                "flexColumns" to listOf(
                    flex(o("runs" to listOf(run(s.title, watch(s.videoId))))),
                    flex(segments(s.artistIds.map(::artistRun))),
                    flex(o("runs" to listOf(run(album.title, browseEndpoint(album.id, ALBUM))))),
                ),
                "fixedColumns" to listOf(o("musicResponsiveListItemFixedColumnRenderer" to o("text" to text(duration(s.durationSec))))),
                "playlistItemData" to o("videoId" to s.videoId),
            ),
        )
    }

    private fun card(title: String, browseId: String, pageType: String, subtitle: JsonObject, artId: String) = o(
        "musicTwoRowItemRenderer" to o(
            "thumbnailRenderer" to thumb(artId),
            "title" to o("runs" to listOf(run(title, browseEndpoint(browseId, pageType)))),
            "subtitle" to subtitle,
            "navigationEndpoint" to browseEndpoint(browseId, pageType),
        ),
    )

    private fun albumCard(a: Album) =
        card(a.title, a.id, ALBUM, segments(listOf(run(a.type)) + a.artistIds.map(::artistRun) + run(a.year)), a.id)

    private fun playlistCard(p: Playlist) = card(
        p.title, "VL" + p.id, PLAYLIST, segments(listOf(run("Playlist"), run(p.author), run("${p.videoIds.size} songs"))), p.id,
    )

    private fun artistCard(a: Artist) = card(a.name, a.id, ARTIST, text("Artist"), a.id)

    private fun carousel(title: String, items: List<JsonObject>) = items.takeIf { it.isNotEmpty() }?.let {
        o(
            "musicCarouselShelfRenderer" to o(
                "header" to o("musicCarouselShelfBasicHeaderRenderer" to o("title" to text(title))),
                "contents" to it,
            ),
        )
    }

    private fun shelf(title: String?, items: List<JsonObject>, continuation: String? = null) = o(
        "musicShelfRenderer" to o("title" to title?.let(::text), "contents" to items, "continuations" to continuation?.let(::continuations)),
    )

    private fun continuations(token: String) = listOf(o("nextContinuationData" to o("continuation" to token)))

    private fun browsePage(sections: List<JsonObject>, header: JsonObject? = null) = o(
        "contents" to o(
            "singleColumnBrowseResultsRenderer" to o(
                "tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("header" to header, "contents" to sections))))),
            ),
        ),
    )

    /** Album and playlist pages: the header in the tab, the track shelf beside it. */
    private fun twoColumnPage(header: JsonObject, shelf: JsonObject) = o(
        "contents" to o(
            "twoColumnBrowseResultsRenderer" to o(
                "tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to listOf(header)))))),
                "secondaryContents" to o("sectionListRenderer" to o("contents" to listOf(shelf))),
            ),
        ),
    )

    // ───── pages ─────

    private fun topSongs() = cat.songs.sortedByDescending { it.plays }
    private fun songsOf(ids: List<String>) = ids.map(cat.song::getValue)
    private fun playlistsOf(mood: Mood) = cat.playlists.filter { mood.params in it.moods }
    private fun plays(artistId: String) = cat.songs.filter { artistId in it.artistIds }.sumOf { it.plays }

    /** Home, or with a chip's [params] the home narrowed to that mood. */
    private fun home(params: String?): JsonObject? {
        val mood = params?.let { p -> cat.moods.firstOrNull { it.chip && it.params == p } ?: return null }
        val sections = if (mood == null) {
            listOfNotNull(
                carousel("Quick picks", topSongs().take(8).map(::songRow)),
                carousel("New releases", cat.albums.sortedByDescending { it.year }.map(::albumCard)),
                carousel("Playlists for you", cat.playlists.map(::playlistCard)),
                carousel("Artists you might like", cat.artists.map(::artistCard)),
            )
        } else {
            listOfNotNull(
                carousel("${mood.title} playlists", playlistsOf(mood).map(::playlistCard)),
                carousel("${mood.title} songs", songsOf(playlistsOf(mood).flatMap { it.videoIds }.distinct()).map(::songRow)),
            )
        }
        val chips = cat.moods.filter { it.chip }.map { m ->
            o(
                "chipCloudChipRenderer" to o(
                    "text" to text(m.title),
                    "navigationEndpoint" to browseEndpoint("FEmusic_home", null, m.params),
                    "isSelected" to (m == mood),
                ),
            )
        }
        return browsePage(sections, header = o("chipCloudRenderer" to o("chips" to chips)))
    }

    private fun charts() = browsePage(
        listOfNotNull(
            shelf("Top songs", topSongs().take(10).map(::songRow)),
            carousel("Top artists", cat.artists.sortedByDescending { plays(it.id) }.map(::artistCard)),
            carousel("Top albums", cat.albums.sortedByDescending { a -> songsOf(a.videoIds).sumOf { it.plays } }.map(::albumCard)),
        ),
    )

    private fun moods() = browsePage(
        cat.moods.groupBy { it.group }.map { (group, moods) ->
            o(
                "gridRenderer" to o(
                    "header" to o("gridHeaderRenderer" to o("title" to text(group))),
                    "items" to moods.map { m ->
                        o(
                            "musicNavigationButtonRenderer" to o(
                                "buttonText" to text(m.title),
                                "solid" to o("leftStripeColor" to (0xFF000000L or m.color.toLong())),
                                "clickCommand" to browseEndpoint(MOOD_CATEGORY, null, m.params),
                            ),
                        )
                    },
                ),
            )
        },
    )

    private fun moodPage(mood: Mood) = browsePage(listOfNotNull(carousel("${mood.title} playlists", playlistsOf(mood).map(::playlistCard))))

    private fun albumPage(a: Album): JsonObject {
        val songs = songsOf(a.videoIds)
        val header = o(
            "musicResponsiveHeaderRenderer" to o(
                "thumbnail" to thumb(a.id),
                "title" to text(a.title),
                "straplineTextOne" to o("runs" to a.artistIds.map(::artistRun)),
                "subtitle" to segments(listOf(run(a.type), run(a.year))),
                "secondSubtitle" to segments(listOf(run("${songs.size} songs"), run("${songs.sumOf { it.durationSec } / 60} minutes"))),
                "description" to a.description?.let { o("musicDescriptionShelfRenderer" to o("description" to text(it))) },
            ),
        )
        return twoColumnPage(header, shelf(null, songs.map(::songRow)))
    }

    private fun playlistRows(p: Playlist, offset: Int): Pair<List<JsonObject>, String?> {
        // The continuation token is readable text, pl, the playlist id and the next offset joined
        // by |, which browseContinuation splits back apart. The real service hands out opaque
        // continuation strings instead.
        val next = (offset + PLAYLIST_PAGE).takeIf { it < p.videoIds.size }?.let { "pl|${p.id}|$it" }
        return songsOf(p.videoIds.drop(offset).take(PLAYLIST_PAGE)).map(::songRow) to next
    }

    private fun playlistPage(p: Playlist): JsonObject {
        val header = o(
            "musicResponsiveHeaderRenderer" to o(
                "thumbnail" to thumb(p.id),
                "title" to text(p.title),
                "straplineTextOne" to text(p.author),
                "subtitle" to segments(listOf(run("Playlist"), run(p.year))),
                "secondSubtitle" to text("${p.videoIds.size} songs"),
                "description" to p.description?.let { o("musicDescriptionShelfRenderer" to o("description" to text(it))) },
            ),
        )
        val (rows, next) = playlistRows(p, 0)
        return twoColumnPage(
            header,
            o("musicPlaylistShelfRenderer" to o("playlistId" to p.id, "contents" to rows, "continuations" to next?.let(::continuations))),
        )
    }

    private fun browseContinuation(token: String): JsonObject? {
        val (kind, id, offset) = token.split("|")
        val p = cat.playlist[id]?.takeIf { kind == "pl" } ?: return null
        val (rows, next) = playlistRows(p, offset.toInt())
        return o("continuationContents" to o("musicPlaylistShelfContinuation" to o("contents" to rows, "continuations" to next?.let(::continuations))))
    }

    private fun artistPage(a: Artist): JsonObject {
        fun hasArtist(p: Playlist, id: String) = songsOf(p.videoIds).any { id in it.artistIds }
        val albums = cat.albums.filter { a.id in it.artistIds }.sortedByDescending { it.year }
        val featured = cat.playlists.filter { hasArtist(it, a.id) }
        val header = o(
            "musicImmersiveHeaderRenderer" to o("title" to text(a.name), "thumbnail" to thumb(a.id), "description" to a.description?.let(::text)),
        )
        val page = browsePage(
            listOfNotNull(
                shelf("Songs", cat.songs.filter { a.id in it.artistIds }.sortedByDescending { it.plays }.map(::songRow)),
                carousel("Albums", albums.filter { it.type == "Album" }.map(::albumCard)),
                carousel("Singles & EPs", albums.filter { it.type != "Album" }.map(::albumCard)),
                carousel("Featured on", featured.map(::playlistCard)),
                carousel("Fans might also like", cat.artists.filter { o -> o != a && featured.any { hasArtist(it, o.id) } }.map(::artistCard)),
            ),
        )
        return JsonObject(mapOf("header" to header) + page)
    }

    private fun plainLyrics(s: Song): String? =
        s.lyrics ?: s.lrc?.lines()?.joinToString("\n") { it.replace(Regex("""\[[^\]]*]"""), "").trim() }

    private fun lyricsPage(videoId: String): JsonObject? {
        val lyrics = cat.song[videoId]?.let(::plainLyrics) ?: return null
        return browsePage(
            listOf(o("musicDescriptionShelfRenderer" to o("description" to text(lyrics), "footer" to text("Source: Offleash catalogue")))),
        )
    }

    // ───── search ─────

    private fun normalize(t: String) = t.lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    /** The catalogue items of [kind] whose texts hold every word of [query] (as a word prefix). */
    private fun found(kind: String, query: String): List<JsonObject> {
        val words = normalize(query).split(' ').filter { it.isNotEmpty() }
        fun hit(texts: List<String>): Boolean {
            val have = normalize(texts.joinToString(" ")).split(' ')
            return words.isNotEmpty() && words.all { w -> have.any { it.startsWith(w) } }
        }
        fun names(ids: List<String>) = ids.map { cat.artist.getValue(it).name }
        return when (kind) {
            "songs" -> topSongs().filter { hit(listOf(it.title, cat.album.getValue(it.albumId).title) + names(it.artistIds)) }.map(::songRow)
            "albums" -> cat.albums.filter { hit(listOf(it.title) + names(it.artistIds)) }.map(::albumCard)
            "artists" -> cat.artists.filter { hit(listOf(it.name)) }.map(::artistCard)
            "playlists" -> cat.playlists.filter { hit(listOf(it.title, it.author)) }.map(::playlistCard)
            else -> emptyList()
        }
    }

    private fun searchPage(kind: String, query: String, offset: Int): Pair<List<JsonObject>, String?> {
        val all = found(kind, query)
        // The search token is se, kind, offset and query joined by |. The query goes last so that
        // splitting with limit 4 in searchContinuation keeps any | inside the query. The real
        // service's tokens are opaque, not built from the query.
        val next = (offset + SEARCH_PAGE).takeIf { it < all.size }?.let { "se|$kind|$it|$query" }
        return all.drop(offset).take(SEARCH_PAGE) to next
    }

    /** Everything matching, a few of each kind; or, with a filter's [params], one paged shelf of that kind. */
    private fun search(query: String, params: String?): JsonObject {
        val filter = params?.let { p -> cat.filters.firstOrNull { it.params == p } }
        val shelves = if (filter == null) {
            cat.filters.mapNotNull { f -> found(f.kind, query).take(SEARCH_PAGE).takeIf { it.isNotEmpty() }?.let { shelf(f.label, it) } }
        } else {
            val (items, next) = searchPage(filter.kind, query, 0)
            listOf(shelf(filter.label, items, next))
        }
        val chips = cat.filters.map { f ->
            o(
                "chipCloudChipRenderer" to o(
                    "text" to text(f.label),
                    "navigationEndpoint" to o("searchEndpoint" to o("query" to query, "params" to f.params)),
                    "isSelected" to (f == filter),
                ),
            )
        }
        return o(
            "contents" to o(
                "tabbedSearchResultsRenderer" to o(
                    "tabs" to listOf(
                        o(
                            "tabRenderer" to o(
                                "title" to "YT Music", "selected" to true,
                                "content" to o(
                                    "sectionListRenderer" to o("header" to o("chipCloudRenderer" to o("chips" to chips)), "contents" to shelves),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        )
    }

    private fun searchContinuation(token: String): JsonObject? {
        val (tag, kind, offset, query) = token.split("|", limit = 4)
        if (tag != "se") return null
        val (items, next) = searchPage(kind, query, offset.toInt())
        return o("continuationContents" to o("musicShelfContinuation" to o("contents" to items, "continuations" to next?.let(::continuations))))
    }

    // ───── watch: up next / radio, lyrics tab, player ─────

    /** The seed, then songs sharing an artist, then songs of playlists holding it, then the rest by plays. */
    private fun next(videoId: String, playlistId: String?): JsonObject? {
        val seed = cat.song[videoId] ?: return null
        val radio = (
            listOf(seed) +
                topSongs().filter { s -> s.artistIds.any { it in seed.artistIds } } +
                songsOf(cat.playlists.filter { videoId in it.videoIds }.flatMap { it.videoIds }) +
                topSongs()
            ).distinct().take(RADIO_SIZE)
        val panel = radio.map { s ->
            val album = cat.album.getValue(s.albumId)
            val artists = s.artistIds.flatMapIndexed { i, id -> if (i == 0) listOf(artistRun(id)) else listOf(run(" & "), artistRun(id)) }
            o(
                "playlistPanelVideoRenderer" to o(
                    "videoId" to s.videoId,
                    "title" to text(s.title),
                    "longBylineText" to o(
                        "runs" to artists + run(" • ") + run(album.title, browseEndpoint(album.id, ALBUM)) + run(" • ") + run(album.year),
                    ),
                    "shortBylineText" to text(cat.artistNames(s).joinToString(" & ")),
                    "lengthText" to text(duration(s.durationSec)),
                    "thumbnail" to o("thumbnails" to thumbnails(s.albumId)),
                    "navigationEndpoint" to watch(s.videoId, playlistId),
                    "selected" to (s == seed),
                ),
            )
        }
        val lyricsTab = if (plainLyrics(seed) != null) {
            o("title" to "Lyrics", "endpoint" to browseEndpoint(LYRICS_PREFIX + seed.videoId, "MUSIC_PAGE_TYPE_TRACK_LYRICS"))
        } else {
            o("title" to "Lyrics", "unselectable" to true)
        }
        val upNext = o(
            "title" to "Up next",
            "content" to o("musicQueueRenderer" to o("content" to o("playlistPanelRenderer" to o("playlistId" to playlistId, "contents" to panel)))),
        )
        return o(
            "contents" to o(
                "singleColumnMusicWatchNextResultsRenderer" to o(
                    "tabbedRenderer" to o(
                        "watchNextTabbedResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to upNext), o("tabRenderer" to lyricsTab))),
                    ),
                ),
            ),
        )
    }

    private fun player(videoId: String, refused: Set<String>): JsonObject {
        val s = cat.song[videoId]
            ?: return o("playabilityStatus" to o("status" to "ERROR", "reason" to "This video is unavailable"))
        if (videoId in refused) {
            return o("playabilityStatus" to o("status" to "UNPLAYABLE", "reason" to "This song is not available to play"))
        }
        // Each format is a 16-bit mono audio/wav stream at one of SAMPLE_RATES, served from base,
        // and every song's stream lasts STREAM_SECONDS. Meanwhile videoDetails.lengthSeconds below
        // still gives the song's catalogue duration. The real service offers compressed audio/mp4
        // or audio/webm formats whose length matches the track.
        val formats = SAMPLE_RATES.map { rate ->
            o(
                "url" to "$base/videoplayback?id=${s.videoId}&rate=$rate",
                "mimeType" to "audio/wav",
                "bitrate" to rate * 16,
                "averageBitrate" to rate * 16,
                "contentLength" to wavSize(rate).toString(),
                "approxDurationMs" to (STREAM_SECONDS * 1000).toString(),
                "audioSampleRate" to rate.toString(),
                "audioChannels" to 1,
            )
        }
        return o(
            "playabilityStatus" to o("status" to "OK"),
            "streamingData" to o("expiresInSeconds" to "21540", "adaptiveFormats" to formats),
            "videoDetails" to o(
                "videoId" to s.videoId, "title" to s.title, "author" to cat.artistNames(s).joinToString(" & "),
                "lengthSeconds" to s.durationSec.toString(),
            ),
        )
    }

    // ───── lyrics with timing (LRCLIB's /api/get) ─────

    /** The song named by [title], [artist] and (within 2 s) [durationSec] that has lyrics: status and body. */
    fun lrclib(title: String?, artist: String?, durationSec: Int?): Pair<Int, JsonObject> {
        val s = cat.songs.firstOrNull { s ->
            val names = cat.artistNames(s)
            plainLyrics(s) != null && s.title.equals(title, ignoreCase = true) &&
                normalize(artist.orEmpty()) in (names + names.joinToString(" ")).map(::normalize) &&
                (durationSec == null || abs(durationSec - s.durationSec) <= 2)
        } ?: return 404 to o("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track")
        // The id is the song's catalogue position plus one, not a record id from LRCLIB's
        // database.
        return 200 to o(
            "id" to cat.songs.indexOf(s) + 1,
            "trackName" to s.title,
            "artistName" to cat.artistNames(s).joinToString(", "),
            "albumName" to cat.album.getValue(s.albumId).title,
            "duration" to s.durationSec,
            "instrumental" to false,
            "plainLyrics" to plainLyrics(s),
            "syncedLyrics" to (s.lrc ?: JsonNull),
        )
    }

    // ───── Spotify embed page ─────

    /** The embed page of a public playlist (200), or the not-found page (404). */
    fun spotifyEmbed(id: String): Pair<Int, String> {
        val p = cat.spotify.firstOrNull { it.id == id && it.public }
        val pageProps = if (p == null) {
            o("status" to 404)
        } else {
            // Each track URI is the first 20 characters of the playlist id plus the entry's
            // two-digit position. It is stable for each entry but is not a real Spotify track id,
            // which is 22 base-62 characters unrelated to the playlist.
            o(
                "state" to o(
                    "data" to o(
                        "entity" to o(
                            "type" to "playlist", "id" to p.id, "name" to p.name,
                            "trackList" to p.entries.mapIndexed { i, e ->
                                o(
                                    "uri" to "spotify:track:${p.id.take(20)}%02d".format(i),
                                    "title" to e.title,
                                    // Spotify writes each name with non-breaking spaces.
                                    "subtitle" to e.artists.joinToString(", ") { it.replace(' ', '\u00A0') },
                                    "duration" to e.durationMs,
                                )
                            },
                        ),
                    ),
                ),
            )
        }
        val nextData = o("props" to o("pageProps" to pageProps), "page" to "/playlist/[id]")
        val html = "<!DOCTYPE html><html><head><title>${p?.name ?: "Page not found"}</title></head><body>" +
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">$nextData</script></body></html>"
        return (if (p == null) 404 else 200) to html
    }

    private companion object {
        const val ALBUM = "MUSIC_PAGE_TYPE_ALBUM"
        const val ARTIST = "MUSIC_PAGE_TYPE_ARTIST"
        const val PLAYLIST = "MUSIC_PAGE_TYPE_PLAYLIST"
        const val MOOD_CATEGORY = "FEmusic_moods_and_genres_category"
        const val LYRICS_PREFIX = "MPLYt_"
        const val PLAYLIST_PAGE = 10
        const val SEARCH_PAGE = 5
        const val RADIO_SIZE = 12
    }
}
