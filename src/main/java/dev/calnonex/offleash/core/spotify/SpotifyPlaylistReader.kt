package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.api.HttpResponse
import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.error.NetworkFailure
import java.net.URLEncoder

/**
 * Reads the tracks of a link-shared Spotify playlist without developer
 * credentials or an account.
 *
 * The `/embed/playlist/{id}` page is read first ([SpotifyEmbedParser]). When
 * that listing is a full page long, the rest is fetched through the
 * unauthenticated `/embed/api/token` exchange plus the paginated
 * `fetchPlaylistContents` query; if that channel fails, the embed listing is
 * returned as it is.
 */
class SpotifyPlaylistReader(private val transport: HttpTransport) {

    fun read(playlistId: String): SpotifyEmbedResult {
        val response = try {
            transport.get(
                SpotifyLink.embedUrl(playlistId),
                mapOf("User-Agent" to EMBED_USER_AGENT),
            )
        } catch (e: Exception) {
            throw NetworkFailure(e.message)
        }
        val embed = when (response.status) {
            404 -> return SpotifyEmbedResult.NotPublic
            200 -> SpotifyEmbedParser.parse(response.body)
            else -> SpotifyEmbedResult.Unreadable("Spotify answered HTTP ${response.status}")
        }
        if (embed !is SpotifyEmbedResult.Found) return embed
        // Only a listing that fills a whole page may have more tracks.
        if (embed.listing.tracks.size < CONTENTS_PAGE_SIZE) return embed
        // The embed's title is kept for the completed listing.
        val listing = completeViaContentsChannel(playlistId, embed.listing)
            ?: return embed
        return SpotifyEmbedResult.Found(listing)
    }

    /** Walks the contents channel page by page; null when nothing could be read. */
    private fun completeViaContentsChannel(
        playlistId: String,
        embedListing: SpotifyPlaylistListing,
    ): SpotifyPlaylistListing? {
        val token = fetchAnonymousToken(playlistId) ?: return null
        val tracks = mutableListOf<SpotifyTrackEntry>()
        var totalCount: Int? = null // the channel's reported total, once known
        var offset = 0
        var itemsSeen = 0
        while (true) {
            val page = fetchContentsPage(playlistId, token, offset)
                // A failed page ends the walk.
                ?: break
            if (page.itemsRead == 0) break // no more items — done
            tracks.addAll(page.tracks)
            // Paginate by the page's item count (resolved or not), never the
            // resolved-track count, so skipped items don't shift the offsets.
            val advanced = page.itemsRead
            itemsSeen += advanced
            totalCount = page.totalCount ?: totalCount
            // Stop when the server-reported total is reached — or when a page
            // didn't fill.
            val reachedTotal = totalCount != null && offset + advanced >= totalCount
            if (advanced < CONTENTS_PAGE_SIZE || reachedTotal) break
            offset += advanced
        }
        if (itemsSeen == 0) return null
        return SpotifyPlaylistListing(
            embedListing.name,
            tracks,
            totalCount,
            totalCount != null && itemsSeen >= totalCount,
        )
    }

    /** One page of the contents channel. Any transport, HTTP or parse error is
     *  a dead page (null). */
    private fun fetchContentsPage(playlistId: String, token: String, offset: Int): SpotifyPlaylistContentsParser.Page? {
        // Spotify's internal pathfinder channel (fetchPlaylistContents).
        val url = "https://api-partner.spotify.com/pathfinder/v1/query" +
            "?operationName=fetchPlaylistContents" +
            "&variables=" + URLEncoder.encode(
                """{"uri":"spotify:playlist:$playlistId","offset":$offset,"limit":$CONTENTS_PAGE_SIZE}""",
                "UTF-8",
            ) +
            "&extensions=" + URLEncoder.encode(
                CONTENTS_QUERY_HASH,
                "UTF-8",
            )
        val response = try {
            transport.get(
                url,
                mapOf(
                    "Authorization" to "Bearer $token",
                    "User-Agent" to EMBED_USER_AGENT,
                    "Accept" to "application/json",
                    "Referer" to "https://open.spotify.com/",
                    "Origin" to "https://open.spotify.com",
                ),
            )
        } catch (_: Throwable) {
            return null
        }
        if (response.status != 200) return null
        return when (val parsed = SpotifyPlaylistContentsParser.parse(response.body)) {
            is SpotifyPlaylistContentsParser.Result.Ok -> parsed.page
            else -> null
        }
    }

    private fun fetchAnonymousToken(playlistId: String): String? {
        val response = try {
            transport.get(
                TOKEN_URL,
                mapOf("User-Agent" to EMBED_USER_AGENT, "Referer" to SpotifyLink.embedUrl(playlistId)),
            )
        } catch (_: Throwable) {
            return null
        }
        if (response.status != 200) return null
        return SpotifyPlaylistContentsParser.parseAccessToken(response.body)
    }

    companion object {
        // Page size, passed explicitly as the query's limit.
        const val CONTENTS_PAGE_SIZE = 100

        // The persisted-query extensions payload the contents call sends.
        const val CONTENTS_QUERY_HASH =
            ""

        const val EMBED_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
        const val TOKEN_URL = "https://open.spotify.com/embed/api/token"
    }
}
