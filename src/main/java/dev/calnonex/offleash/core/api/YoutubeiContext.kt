/*
 * Describes InnerTube client identities and turns each one into the parts a request needs: the
 * JSON `context` object, the HTTP headers and the endpoint URL under its host. YoutubeiContexts
 * holds three fixed identities, and ANONYMOUS_ROAD tries IOS before ANDROID_MUSIC. The
 * needsVisitorId and classicStreamUrls flags are only carried here; callers decide what they
 * change.
 */
package dev.calnonex.offleash.core.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * One InnerTube client identity. [needsVisitorId]: its anonymous player calls
 * send a visitor id. [classicStreamUrls]: its stream URLs are fetched whole,
 * without range-window probing.
 */
data class YoutubeiContext(
    val clientName: String,
    val clientVersion: String,
    val userAgent: String,
    val needsVisitorId: Boolean,
    val classicStreamUrls: Boolean,
    val host: String,
) {
    /** The request's `context` object; [delegation] adds the brand to speak for. */
    fun toJson(delegation: BrowseDelegation? = null): JsonObject = buildJsonObject {
        // The client block always names this identity and fixes the language to en and the region
        // to US, with or without a delegation.
        putJsonObject("client") {
            put("clientName", clientName)
            put("clientVersion", clientVersion)
            put("hl", "en")
            put("gl", "US")
        }
        // Only a delegation with a non-null pageId adds the user block. authUser never goes into
        // the JSON, so a null delegation or a null pageId leaves the client block alone.
        delegation?.pageId?.let { pageId -> putJsonObject("user") { put("onBehalfOfUser", pageId) } }
    }

    /**
     * Origin is the identity's own host, so WEB_REMIX and IOS send different origins.
     */
    fun headers(): Map<String, String> = mapOf(
        "Content-Type" to "application/json",
        "User-Agent" to userAgent,
        "Origin" to host,
    )

    /**
     * The path is inserted unescaped. For example, endpointUrl("browse") gives the host followed
     * by /youtubei/v1/browse?prettyPrint=false.
     */
    fun endpointUrl(path: String): String = "$host/youtubei/v1/$path?prettyPrint=false"
}

object YoutubeiContexts {
    val WEB_REMIX = YoutubeiContext(
        clientName = "WEB_REMIX",
        clientVersion = "1.20240101.01.00",
        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        needsVisitorId = false,
        classicStreamUrls = false,
        host = "https://music.youtube.com",
    )

    /**
     * IOS is the only identity here whose needsVisitorId is true.
     */
    val IOS = YoutubeiContext(
        clientName = "IOS",
        clientVersion = "19.29.1",
        userAgent = "com.google.ios.youtube/19.29.1 (iPhone16,2; U; CPU iOS 17_5_1 like Mac OS X;)",
        needsVisitorId = true,
        classicStreamUrls = false,
        host = "https://youtubei.googleapis.com",
    )

    /**
     * ANDROID_MUSIC is the only identity here whose classicStreamUrls is true.
     */
    val ANDROID_MUSIC = YoutubeiContext(
        clientName = "ANDROID_MUSIC",
        clientVersion = "7.11.50",
        userAgent = "com.google.android.apps.youtube.music/7.11.50 (Linux; U; Android 14) gzip",
        needsVisitorId = false,
        classicStreamUrls = true,
        host = "https://youtubei.googleapis.com",
    )

    /** The contexts tried in order, without credentials, to resolve a stream. */
    val ANONYMOUS_ROAD = listOf(IOS, ANDROID_MUSIC)
}
