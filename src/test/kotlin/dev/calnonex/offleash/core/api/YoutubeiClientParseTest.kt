/*
 * Feeds the client canned JSON answers and checks both what it sends and what it reads back.
 * Replay stands in for the transport: it hands out its bodies one per post, in order, and records
 * each URL and body. The private builders assemble renderer JSON from small pieces, so each string
 * carries only the fields the parser needs. One test walks search, its filter chips and a
 * continuation page; the other walks a playlist browse and its next page.
 */
package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.SearchFilter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search and browse answers as the client reads them, through a transport that replays JSON. */
class YoutubeiClientParseTest {

    /**
     * get and postForm throw, so a client call through either fails the test; a post beyond the
     * supplied bodies fails with an index error.
     */
    private class Replay(private vararg val bodies: String) : HttpTransport {
        val urls = mutableListOf<String>()
        val sent = mutableListOf<String>()
        override fun get(url: String, headers: Map<String, String>) = throw UnsupportedOperationException()
        override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse {
            urls += url; sent += body
            // The URL is added first, so the first post reads bodies[0] and the second reads
            // bodies[1].
            return HttpResponse(200, bodies[urls.size - 1])
        }
        override fun postForm(url: String, headers: Map<String, String>, formBody: String) = throw UnsupportedOperationException()
    }

    /**
     * runs("A", "B") gives {"runs":[{"text":"A"},{"text":"B"}]}; the texts are pasted in
     * unescaped, so they must not hold quotes or backslashes.
     */
    private fun runs(vararg texts: String) = texts.joinToString(",", """{"runs":[""", "]}") { """{"text":"$it"}""" }

    /**
     * Two sizes are given, 60 and 544 wide, and the smaller URL ends in -s; the assertions expect
     * the plain URL, the 544-wide one.
     */
    private fun thumb(url: String) = """"thumbnail":{"musicThumbnailRenderer":{"thumbnail":{"thumbnails":[{"url":"$url-s","width":60},{"url":"$url","width":544}]}}}"""

    private fun flex(text: String) = """{"musicResponsiveListItemFlexColumnRenderer":{"text":$text}}"""

    /**
     * Three flex columns: the title, with a watch endpoint holding the id; a subtitle of type,
     * linked artist and "3:45", split by " • " runs; and an album run whose endpoint is tagged as
     * an album page.
     */
    private fun trackRow(id: String, title: String) = """{"musicResponsiveListItemRenderer":{${thumb("http://img/$id")},"flexColumns":[
        ${flex("""{"runs":[{"text":"$title","navigationEndpoint":{"watchEndpoint":{"videoId":"$id"}}}]}""")},
        ${flex("""{"runs":[{"text":"Song"},{"text":" • "},{"text":"Artist A","navigationEndpoint":{"browseEndpoint":{"browseId":"UCa"}}},{"text":" • "},{"text":"3:45"}]}""")},
        ${flex("""{"runs":[{"text":"Album A","navigationEndpoint":{"browseEndpoint":{"browseId":"MPREba","browseEndpointContextSupportedConfigs":{"browseEndpointContextMusicConfig":{"pageType":"MUSIC_PAGE_TYPE_ALBUM"}}}}}]}""")}]}}"""

    private fun twoRow(title: String, subtitle: String, browseId: String) =
        """{"musicTwoRowItemRenderer":{"title":${runs(title)},"subtitle":$subtitle,${thumb("http://img/$browseId")},"navigationEndpoint":{"browseEndpoint":{"browseId":"$browseId"}}}}"""

    /**
     * An artist appears as a list-item row with a browse endpoint and no watch endpoint; its
     * second column comes back as free-text detail.
     */
    private val artistRow = """{"musicResponsiveListItemRenderer":{"navigationEndpoint":{"browseEndpoint":{"browseId":"UCc"}},"flexColumns":[${flex(runs("Artist C"))},${flex(runs("1M subscribers"))}]}}"""

    /**
     * One tab holds a chip header (All with no endpoint, Songs with search params), a songs shelf,
     * a mixed shelf of album, artist and playlist, and a first continuation token.
     */
    private val searchAnswer = """{"contents":{"tabbedSearchResultsRenderer":{"tabs":[{"tabRenderer":{"content":{"sectionListRenderer":{
        "header":{"chipCloudRenderer":{"chips":[
          {"chipCloudChipRenderer":{"text":${runs("All")}}},
          {"chipCloudChipRenderer":{"text":${runs("Songs")},"navigationEndpoint":{"searchEndpoint":{"params":"P_SONGS"}}}}]}},
        "contents":[
          {"musicShelfRenderer":{"title":${runs("Songs")},"contents":[${trackRow("vid1", "Song A")}]}},
          {"musicShelfRenderer":{"title":${runs("More")},"contents":[
            ${twoRow("Album B", runs("Album", " • ", "Artist B", " • ", "2019"), "MPREbB")},
            $artistRow,
            ${twoRow("Mix D", runs("Playlist", " • ", "Owner D", " • ", "1,025 songs"), "VLPLd")}]}}],
        "continuations":[{"nextContinuationData":{"continuation":"CONT1"}}]}}}}]}}}"""

    @Test
    fun searchReadsEachRowKindFiltersAndContinuation() {
        val transport = Replay(
            searchAnswer,
            """{"continuationContents":{"musicShelfContinuation":{"contents":[${trackRow("vid2", "Song B")}],"continuations":[{"nextContinuationData":{"continuation":"CONT2"}}]}}}""",
        )
        val client = YoutubeiClient(transport)
        val results = client.search("song")

        assertTrue(transport.urls[0].contains("/youtubei/v1/search"))
        val body = Json.parseToJsonElement(transport.sent[0]).jsonObject
        assertEquals("song", body["query"]!!.jsonPrimitive.content)
        // No filter was passed, so the body must leave params out entirely.
        assertFalse(body.containsKey("params"))
        assertEquals("WEB_REMIX", body["context"]!!.jsonObject["client"]!!.jsonObject["clientName"]!!.jsonPrimitive.content)

        assertEquals(listOf("Songs", "More"), results.sections.map { it.title })
        val track = (results.sections[0].items.single() as FeedItem.OfTrack).track
        assertEquals("vid1", track.videoId)
        assertEquals("Song A", track.title)
        assertEquals(listOf("Artist A"), track.artists)
        assertEquals("UCa", track.artistId)
        assertEquals("Album A", track.album)
        assertEquals("MPREba", track.albumId)
        // "3:45" is 3 × 60 + 45 = 225 seconds.
        assertEquals(225, track.durationSec)
        assertEquals("http://img/vid1", track.thumbnailUrl)

        val (album, artist, playlist) = results.sections[1].items
        (album as FeedItem.OfAlbum).album.let {
            // From "Album • Artist B • 2019" the type word is dropped, which leaves the artist and
            // the year.
            assertEquals(listOf("MPREbB", "Album B", "Artist B", "2019"), listOf(it.browseId, it.title, it.artist, it.year))
        }
        (artist as FeedItem.OfArtist).artist.let {
            assertEquals(listOf("UCc", "Artist C", "1M subscribers"), listOf(it.browseId, it.name, it.detail))
        }
        (playlist as FeedItem.OfPlaylist).playlist.let {
            assertEquals(listOf("VLPLd", "Mix D", "Owner D"), listOf(it.browseId, it.title, it.author))
            // "1,025 songs" becomes 1025, with the thousands comma removed.
            assertEquals(1025, it.count)
        }

        // The All chip, which has no endpoint, maps to the shared ALL constant; the Songs chip
        // keeps its label and params.
        assertEquals(listOf(SearchFilters.ALL, SearchFilter("Songs", "P_SONGS")), results.filters)
        assertEquals("CONT1", results.continuation)

        val next = client.searchContinuation("CONT1")
        assertEquals("CONT1", Json.parseToJsonElement(transport.sent[1]).jsonObject["continuation"]!!.jsonPrimitive.content)
        // A continuation shelf has no title of its own, so the section title is null.
        assertEquals(null, next.sections.single().title)
        assertEquals("vid2", (next.sections.single().items.single() as FeedItem.OfTrack).track.videoId)
        // The continuation answer carries no chips, and the filters come back as ALL_FILTERS
        // rather than empty.
        assertEquals(SearchFilters.ALL_FILTERS, next.filters)
        assertEquals("CONT2", next.continuation)
    }

    @Test
    fun playlistBrowseReadsHeaderTracksAndPagesOn() {
        // The header gives the title, the author from the strapline and the cover; the shelf holds
        // two rows and the token PCONT.
        val page = """{"header":{"musicResponsiveHeaderRenderer":{"title":${runs("My List")},"straplineTextOne":${runs("Owner")},${thumb("http://img/cover")}}},
            "contents":{"singleColumnBrowseResultsRenderer":{"tabs":[{"tabRenderer":{"content":{"sectionListRenderer":{"contents":[
              {"musicPlaylistShelfRenderer":{"contents":[${trackRow("v1", "One")},${trackRow("v2", "Two")}],
                "continuations":[{"nextContinuationData":{"continuation":"PCONT"}}]}}]}}}}]}}}"""
        val more = """{"continuationContents":{"musicPlaylistShelfContinuation":{"contents":[${trackRow("v3", "Three")}],
            "continuations":[{"nextContinuationData":{"continuation":"PCONT2"}}]}}}"""
        val transport = Replay(page, more)
        val client = YoutubeiClient(transport)

        val playlist = client.playlist("VLPLx")
        assertEquals("VLPLx", Json.parseToJsonElement(transport.sent[0]).jsonObject["browseId"]!!.jsonPrimitive.content)
        assertEquals("My List", playlist.title)
        assertEquals("Owner", playlist.author)
        assertEquals("http://img/cover", playlist.thumbnailUrl)
        assertEquals(listOf("v1", "v2"), playlist.tracks.map { it.videoId })
        assertEquals("PCONT", playlist.continuation)

        val next = client.playlistContinuation("PCONT")
        // The next playlist page is fetched through the browse path.
        assertTrue(transport.urls[1].contains("/youtubei/v1/browse"))
        assertEquals(listOf("v3"), next.tracks.map { it.videoId })
        assertEquals("PCONT2", next.continuation)
    }
}
