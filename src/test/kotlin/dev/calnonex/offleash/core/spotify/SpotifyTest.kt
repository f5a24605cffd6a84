/*
 * Checks the Spotify import pieces, from shared text to a chosen library track. SpotifyLink pulls
 * a playlist id out of text, and SpotifyEmbedParser turns the embed page's __NEXT_DATA__ JSON into
 * a listing or a status result. TrackMatcher scores library tracks against one listed entry. Each
 * test feeds literal inputs and asserts the exact outputs, so the cases also describe what these
 * three objects are expected to do.
 */
package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SpotifyTest {

    /**
     * A 22-character id; the cases below add a character or use a shorter word to show that a
     * value of another length is rejected.
     */
    private val id = "37i9dQZF1DXcBWIGoYBM5M"

    @Test
    fun linkYieldsThePlaylistIdOnly() {
        // Surrounding text, a query string, a locale segment, the embed and user paths and the URI
        // form all yield the bare id.
        assertEquals(id, SpotifyLink.extractPlaylistId("Listen: https://open.spotify.com/playlist/$id?si=abc"))
        assertEquals(id, SpotifyLink.extractPlaylistId("https://open.spotify.com/intl-de/playlist/$id"))
        assertEquals(id, SpotifyLink.extractPlaylistId("https://open.spotify.com/embed/playlist/$id"))
        assertEquals(id, SpotifyLink.extractPlaylistId("https://open.spotify.com/user/bob/playlist/$id"))
        assertEquals(id, SpotifyLink.extractPlaylistId("spotify:playlist:$id"))
        // An album link with the same id gives null, and so does an id one character too long or a
        // value too short.
        assertNull(SpotifyLink.extractPlaylistId("https://open.spotify.com/album/$id"))
        assertNull(SpotifyLink.extractPlaylistId("https://open.spotify.com/playlist/${id}X"))
        assertNull(SpotifyLink.extractPlaylistId("https://open.spotify.com/playlist/short"))
    }

    /**
     * Wraps pageProps in the script tag the parser reads, so each case varies only the JSON under
     * pageProps.
     */
    private fun page(props: String) =
        """<html><script id="__NEXT_DATA__" type="application/json">{"props":{"pageProps":$props}}</script></html>"""

    @Test
    fun embedPageParse() {
        val found = SpotifyEmbedParser.parse(
            page(
                """{"state":{"data":{"entity":{"name":"Road Trip","trackList":[
                  {"title":"Song A","subtitle":"Artist\u00a0One, Artist Two","duration":225499},
                  {"title":" ","subtitle":"Nobody","duration":1000},
                  {"title":"Song B","subtitle":"Solo"}]}}}}""",
            ),
        )
        val listing = (found as SpotifyEmbedResult.Found).listing
        assertEquals("Road Trip", listing.name)
        // 225499 ms becomes 225 whole seconds. The no-break space becomes a plain space and the
        // comma splits the artists. The entry with a blank title is dropped, and a missing
        // duration becomes 0.
        assertEquals(
            listOf(SpotifyTrackEntry("Song A", listOf("Artist One", "Artist Two"), 225), SpotifyTrackEntry("Song B", listOf("Solo"), 0)),
            listing.tracks,
        )
        assertTrue(listing.complete)
        // Status 404 maps to NotPublic, while status 500 and a page without the script both count
        // as Unreadable.
        assertEquals(SpotifyEmbedResult.NotPublic, SpotifyEmbedParser.parse(page("""{"status":404}""")))
        assertTrue(SpotifyEmbedParser.parse(page("""{"status":500}""")) is SpotifyEmbedResult.Unreadable)
        assertTrue(SpotifyEmbedParser.parse("<html></html>") is SpotifyEmbedResult.Unreadable)
    }

    /**
     * The id joins title, artist and length, so tracks built with different values never compare
     * equal.
     */
    private fun track(title: String, artist: String, seconds: Int?) =
        Track("v-$title-$artist-$seconds", title, listOf(artist), null, null, null, seconds, null, null)

    @Test
    fun matcherAcceptsOnlyAboveThreshold() {
        val source = SpotifyTrackEntry("Blue Harbor", listOf("Ana Ray"), 200)
        val same = track("Blue Harbor", "Ana Ray", 201)
        // The same title and artist one second longer beats a different song of the same length. A
        // same-title track by another artist that is 120 s longer stays below MATCH_THRESHOLD, so
        // bestMatch returns null.
        assertEquals(same, TrackMatcher.bestMatch(source, listOf(track("Quartz", "Zed Vox", 200), same)))
        assertTrue(TrackMatcher.score(source, same) >= TrackMatcher.MATCH_THRESHOLD)
        assertNull(TrackMatcher.bestMatch(source, listOf(track("Quartz", "Zed Vox", 200), track("Blue Harbor", "Zed Vox", 320))))
    }
}
