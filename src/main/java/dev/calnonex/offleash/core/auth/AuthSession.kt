package dev.calnonex.offleash.core.auth

import java.security.MessageDigest

/**
 * The identity of an authenticated music.youtube.com session: its cookies, the
 * account index, and the optional page id and visitor data sent with each
 * InnerTube request.
 */
data class AuthSession(
    val cookies: Map<String, String>,
    val authUser: Int = 0,
    val pageId: String? = null,
    val visitorData: String? = null,
) {
    /** Cookie header to send on every InnerTube request. */
    fun cookieHeader(): String =
        SESSION_COOKIE_NAMES
            .mapNotNull { name -> cookies[name]?.takeIf { it.isNotBlank() }?.let { "$name=$it" } }
            .joinToString("; ")

    /**
     * The SAPISIDHASH Authorization header for [origin], signed with the
     * supplied [epochSeconds].
     * Null if there is no usable hash source cookie.
     */
    @JvmOverloads
    fun authorizationHeader(
        epochSeconds: Long,
        origin: String = DEFAULT_ORIGIN,
    ): String? {
        // No usable hash source cookie means no Authorization header, not an error.
        val source = SessionCookies.hashSource(cookies) ?: return null
        val stamp = epochSeconds
        // The same stamp is signed and sent in the header, joined as "stamp source origin" with
        // single spaces, so the origin must match the one the request is sent from.
        val digest = sha1Hex("$stamp $source $origin")
        // With epochSeconds = 12 this gives "SAPISIDHASH 12_" followed by 40 lowercase hex
        // characters.
        return "SAPISIDHASH ${stamp}_$digest"
    }

    /** The full set of headers for one request. */
    @JvmOverloads
    fun headers(
        epochSeconds: Long,
        origin: String = DEFAULT_ORIGIN,
    ): Map<String, String> =
        buildMap {
            // Always put, even when no cookie is set and the value is empty.
            put("Cookie", cookieHeader())
            authorizationHeader(epochSeconds, origin)?.let { put("Authorization", it) }
            put("X-Goog-Authuser", authUser.toString())
            pageId?.let { put("X-Goog-Pageid", it) }
            visitorData?.let { put("X-Goog-Visitor-Id", it) }
        }

    /**
     * Masking with 0xFF keeps negative bytes as two hex digits, so a SHA-1 digest is always 40
     * characters.
     */
    private fun sha1Hex(input: String): String =
        MessageDigest
            .getInstance("SHA-1")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    companion object {
        const val DEFAULT_ORIGIN = "https://music.youtube.com"
    }
}
