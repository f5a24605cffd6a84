package dev.calnonex.offleash.core.spotify

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads one page of a Spotify GraphQL playlist-contents reply.
 *
 * `playlistV2.content.items[]` holds the items (`itemV2.data.{__typename,name,
 * artists.items[].profile.name,trackDuration.totalMilliseconds}`), and
 * `playlistV2.content.totalCount` is the playlist's stated size. The parser records how many
 * items were read so the caller can compare that with the stated count.
 */
object SpotifyPlaylistContentsParser {

    /** One page, as read. [tracks] are the Track-typed items only; other item types are skipped. */
    data class Page(
        val itemsRead: Int,
        val totalCount: Int?,
        val tracks: List<SpotifyTrackEntry>,
    )

    sealed interface Result {
        data class Ok(val page: Page) : Result

        /** The playlist came back typed as `NotFound`. */
        data object NotFound : Result

        /** Spotify answered with a GraphQL `errors` envelope; [detail] is the first error's message. */
        data class QueryRefused(val detail: String) : Result

        /** The body did not parse into the expected shape. */
        data class Unreadable(val detail: String) : Result
    }

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(body: String): Result {
        val root = try {
            // A root that parses but is not an object also throws inside this try, so it becomes
            // Unreadable too.
            json.parseToJsonElement(body).jsonObject
        } catch (throwable: Throwable) {
            return Result.Unreadable("GraphQL page did not parse: ${throwable.message}")
        }

        // Errors are checked before data, so a reply carrying both is QueryRefused; an empty
        // errors array is ignored.
        val errors = root["errors"] as? JsonArray
        if (errors != null && errors.isNotEmpty()) {
            // If the first error is not an object or has no message, the fallback text is used.
            val firstMessage = (errors.firstOrNull() as? JsonObject)
                ?.get("message")?.jsonPrimitive?.contentOrNull
            return Result.QueryRefused(firstMessage ?: "unknown GraphQL error")
        }

        val playlist = (root["data"] as? JsonObject)?.get("playlistV2") as? JsonObject
            ?: return Result.Unreadable("GraphQL page carried no playlistV2")

        // A playlist the service does not return is typed `NotFound` rather than failing.
        when (playlist["__typename"]?.jsonPrimitive?.contentOrNull) {
            "NotFound" -> return Result.NotFound
        }

        val content = playlist["content"] as? JsonObject
            ?: return Result.Unreadable("GraphQL playlist carried no content")
        val items = content["items"] as? JsonArray
            ?: return Result.Unreadable("GraphQL content carried no items")
        // Null when the count is absent or not an integer.
        val totalCount = content["totalCount"]?.jsonPrimitive?.intOrNull

        val tracks = items.mapNotNull { parseContentTrack(it) }
        // itemsRead counts every entry in items, including non-Track and unreadable ones, so
        // comparing it with totalCount measures how much of the playlist this page covered, not
        // how many tracks were kept.
        return Result.Ok(Page(itemsRead = items.size, totalCount = totalCount, tracks = tracks))
    }

    private fun parseContentTrack(element: JsonElement): SpotifyTrackEntry? {
        val data = ((element as? JsonObject)?.get("itemV2") as? JsonObject)
            ?.get("data") as? JsonObject ?: return null
        if (data["__typename"]?.jsonPrimitive?.contentOrNull != "Track") return null
        // A blank or missing name drops the whole item.
        val name = data["name"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
            ?: return null
        val artists = (data["artists"] as? JsonObject)?.get("items") as? JsonArray
        // Missing artists give an empty list; blank artist names are dropped.
        val artistNames = artists?.mapNotNull { artist ->
            (artist as? JsonObject)
                ?.get("profile")?.let { it as? JsonObject }
                ?.get("name")?.jsonPrimitive?.contentOrNull
                ?.takeIf(String::isNotBlank)
        } ?: emptyList()
        // A missing or non-integer duration becomes 0 seconds; otherwise 1499 ms gives 1 second
        // and 1500 ms gives 2 seconds.
        val durationMillis = (data["trackDuration"] as? JsonObject)
            ?.get("totalMilliseconds")?.jsonPrimitive?.longOrNull ?: 0L
        // Milliseconds rounded to the nearest second.
        return SpotifyTrackEntry(
            title = name,
            artists = artistNames,
            durationSeconds = ((durationMillis + 500L) / 1000L).toInt(),
        )
    }

    /**
     * The `accessToken` out of a token reply, or null when the body does not parse or the token
     * is absent or blank.
     */
    fun parseAccessToken(body: String): String? {
        val root = try {
            json.parseToJsonElement(body).jsonObject
        } catch (_: Throwable) {
            return null
        }
        return root["accessToken"]
            ?.jsonPrimitive?.contentOrNull
            ?.takeIf(String::isNotBlank)
    }
}
