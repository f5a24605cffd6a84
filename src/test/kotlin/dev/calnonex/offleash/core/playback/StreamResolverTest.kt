/*
 * Checks how StreamResolver picks an audio format from a player answer for each quality
 * preference, and which error each kind of refusal or bad answer raises. fmt and player build the
 * answers, and every one carries a muxed video format that none of the picks return.
 */
package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StreamResolverTest {

    /**
     * The default URL joins the bitrate and the MIME subtype, so fmt(256_000, "audio/webm") gets a
     * URL ending in 256000-webm; url = null leaves the url field out.
     */
    private fun fmt(bitrate: Int, mime: String, url: String? = "http://a/$bitrate-${mime.substringAfter('/').substringBefore(';')}") =
        """{"bitrate":$bitrate,"mimeType":"$mime"${url?.let { ",\"url\":\"$it\"" } ?: ""},"contentLength":"1000","approxDurationMs":"225000"}"""

    private fun player(vararg formats: String) =
        """{"playabilityStatus":{"status":"OK"},"streamingData":{"formats":[${fmt(900_000, "video/mp4")}],"adaptiveFormats":[${formats.joinToString(",")}]}}"""

    @Test
    fun qualityPicksTheBitrateWithinItsCap() {
        // The 320 kbit/s format has no URL; HIGH gives the 256 kbit/s webm, BALANCED the 128 and
        // LOW the 48.
        val json = player(fmt(48_000, "audio/webm"), fmt(128_000, "audio/webm"), fmt(256_000, "audio/webm"), fmt(320_000, "audio/mp4", url = null))
        assertEquals("http://a/256000-webm", StreamResolver.resolve(json, QualityPreference.HIGH).url)
        assertEquals("http://a/128000-webm", StreamResolver.resolve(json, QualityPreference.BALANCED).url)
        assertEquals("http://a/48000-webm", StreamResolver.resolve(json, QualityPreference.LOW).url)

        // With no 48 kbit/s format offered, LOW takes the lowest one there is, 128 kbit/s, rather
        // than failing.
        val noLow = player(fmt(256_000, "audio/webm"), fmt(128_000, "audio/webm"))
        assertEquals("http://a/128000-webm", StreamResolver.resolve(noLow, QualityPreference.LOW).url)

        // With the default preference and two 128 kbit/s formats, mp4 wins the tie, and the string
        // contentLength and duration come back as Longs.
        val tie = StreamResolver.resolve(player(fmt(128_000, "audio/webm"), fmt(128_000, "audio/mp4")))
        assertEquals("http://a/128000-mp4", tie.url)
        assertEquals("audio/mp4", tie.mimeType)
        assertEquals(128_000, tie.bitrate)
        assertEquals(1000L, tie.contentLength)
        assertEquals(225_000L, tie.approxDurationMs)
    }

    @Test
    fun refusalsCarryTheirReason() {
        val login = assertThrows(PlayerRefused::class.java) {
            StreamResolver.resolve("""{"playabilityStatus":{"status":"LOGIN_REQUIRED","reason":"Sign in to confirm"}}""")
        }
        // The status is appended in brackets after the reason.
        assertEquals("Sign in to confirm (LOGIN_REQUIRED)", login.reason)
        val screen = assertThrows(PlayerRefused::class.java) {
            StreamResolver.resolve(
                """{"playabilityStatus":{"status":"UNPLAYABLE","errorScreen":{"playerErrorMessageRenderer":{"reason":{"runs":[{"text":"Not available"}]}}}}}""",
            )
        }
        // The reason is read from the error screen's runs, with no status suffix.
        assertEquals("Not available", screen.reason)
        val server = assertThrows(ContextRejected::class.java) { StreamResolver.resolve("""{"error":{"message":"bad client"}}""") }
        assertEquals("bad client", server.serverMessage)
        // Text that is not JSON, and JSON that is not an object, both raise ParseFailure.
        assertThrows(ParseFailure::class.java) { StreamResolver.resolve("<html>") }
        assertThrows(ParseFailure::class.java) { StreamResolver.resolve("[1]") }
        assertThrows(NoPlayableStream::class.java) { StreamResolver.resolve("""{"playabilityStatus":{"status":"OK"}}""") }
        // A format without a URL counts as none, so an OK answer holding only that format raises
        // NoPlayableStream.
        assertThrows(NoPlayableStream::class.java) {
            StreamResolver.resolve("""{"playabilityStatus":{"status":"OK"},"streamingData":{"adaptiveFormats":[${fmt(128_000, "audio/mp4", url = null)}]}}""")
        }
    }
}
