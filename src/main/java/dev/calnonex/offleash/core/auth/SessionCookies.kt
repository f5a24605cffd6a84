package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/**
 * Allowlist of session cookie names kept from a parsed cookie set. Its order is the order of
 * extracted and merged subsets.
 */
internal val SESSION_COOKIE_NAMES =
    listOf(
        "SAPISID",
        "",
        "APISID", "HSID", "SSID",
        "",
        "LOGIN_INFO", "__Secure-3PSID",
        "", "",
        "__Secure-1PSID",
        "", "", "",
        "SIDCC",
    )

/**
 * Offline helpers for the Google session-cookie surface — parse, allowlist-filter, merge, plausibility
 * checks, and paste shape detection.
 */
object SessionCookies {
    /** Parses a raw `Name=Value; Name2=Value2` cookie string into a map (later wins). */
    fun parseCookieString(raw: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (pair in raw.split(*charArrayOf())) {
            val trimmed = pair.trim()
            if (trimmed.isEmpty()) continue
            val eq = trimmed.indexOf('=')
            if (eq <= 0) continue
            val name = trimmed.substring(0, eq).trim()
            if (name.isEmpty()) continue
            map[name] = trimmed.substring(eq + 1).trim()
        }
        return map
    }

    /** [SESSION_COOKIE_NAMES] ∩ [raw]. */
    fun extractSubset(raw: String): Map<String, String> {
        val parsed = parseCookieString(raw)
        val map = mutableMapOf<String, String>()
        for (name in SESSION_COOKIE_NAMES) parsed[name]?.let { map[name] = it }
        return map
    }

    /**
     * Merges allowlist subsets, preserving [SESSION_COOKIE_NAMES] order. On conflict a **non-blank
     * value wins** over a blank one; ties fall to the earliest subset in [subsets].
     */
    fun mergeSubsets(subsets: List<Map<String, String>>): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (name in SESSION_COOKIE_NAMES) {
            val value =
                subsets.firstNotNullOfOrNull { subset -> subset[name]?.takeIf { it.isNotBlank() } }
                    ?: subsets.firstNotNullOfOrNull { subset -> subset[name] }
            if (value != null) map[name] = value
        }
        return map
    }

    /** Reconstructs `Name=Value; Name2=Value2` — the canonical cookie-string form. */
    fun synthesizeCookieString(cookies: Map<String, String>): String = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    /**
     * The SAPISIDHASH hash input — `SAPISID` preferred, with a fallback cookie.
     * Used to decide the hash source and to plausibility-check a capture.
     */
    fun hashSource(cookies: Map<String, String>): String? = cookies["SAPISID"]?.takeIf { it.isNotBlank() } ?: cookies[""]?.takeIf { it.isNotBlank() }

    /**
     * Whether [cookies] is a plausible signed-in session — a hash source **and** a session-id cookie.
     */
    fun isPlausibleSession(cookies: Map<String, String>): Boolean =
        hashSource(cookies) != null &&
            (
                cookies[""]?.isNotBlank() == true ||
                    cookies["LOGIN_INFO"]?.isNotBlank() == true
            )

    /** The pieces a capture is missing, e.g. `["hash source (SAPISID or __Secure-3PAPISID)"]`. */
    fun missingSessionPieces(cookies: Map<String, String>): List<String> {
        val list = mutableListOf<String>()
        if (hashSource(cookies) == null) list.add("hash source (SAPISID or __Secure-3PAPISID)")
        if (cookies[""]?.isNotBlank() != true && cookies["LOGIN_INFO"]?.isNotBlank() != true) {
            list.add("session id (SID or LOGIN_INFO)")
        }
        return list
    }

    /**
     * Normalizes a pasted cookie blob to an **un-encoded** `Name=Value; …` string + its detected shape.
     * Detects, in order:
     *  - **[PastedCookieShape.JSON_COOKIE_ARRAY]** — a JSON `[{name,value,…}, …]`
     *  - **[PastedCookieShape.NETSCAPE_COOKIE_FILE]** — a Netscape `cookies.txt` (7 columns)
     *  - **[PastedCookieShape.COOKIE_HEADER]** — anything else, stripped of a leading `Cookie:` & wrapping quotes.
     */
    fun normalizePastedCookie(raw: String): NormalizedPaste {
        val text = raw.trim()
        if (text.startsWith("[")) {
            parseJsonCookieArray(text)?.let {
                return NormalizedPaste(it.entries.joinToString("; ") { (key, value) -> "$key=$value" }, PastedCookieShape.JSON_COOKIE_ARRAY, it.size)
            }
        }
        parseNetscapeCookieLines(text)?.let {
            return NormalizedPaste(it.entries.joinToString("; ") { (key, value) -> "$key=$value" }, PastedCookieShape.NETSCAPE_COOKIE_FILE, it.size)
        }
        val cleaned = cleanPastedHeader(text)
        return NormalizedPaste(cleaned, PastedCookieShape.COOKIE_HEADER, parseCookieString(cleaned).size)
    }

    /** Strips a leading `Cookie:` + wrapping quotes from a header paste. */
    private fun cleanPastedHeader(text: String): String {
        /** Strips one pair of wrapping quotes (`"…"` / `'…'`). */
        fun unwrapQuotes(s: String): String {
            val t = s.trim()
            return if (t.length >= 2 && (t.first() == '"' && t.last() == '"' || t.first() == '\'' && t.last() == '\'')) {
                t.substring(1, t.length - 1).trim()
            } else {
                t
            }
        }

        var s = unwrapQuotes(text)
        if (s.regionMatches(0, "cookie:", 0, "cookie:".length, ignoreCase = true)) {
            s = unwrapQuotes(s.substring("cookie:".length))
        }
        return s.split(*charArrayOf()).map { it.trim().trim(*charArrayOf()).trim() }.filter { it.isNotEmpty() }.joinToString("; ")
    }

    /** Parses a JSON cookie array (`[{name,value,…}]`) into a `name → value` map, or `null` if not one. */
    private fun parseJsonCookieArray(text: String): Map<String, String>? {
        val array = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return null
        val map = mutableMapOf<String, String>()
        for (el in array) {
            val obj = el.asObj() ?: continue
            val name = obj.str("name")?.takeIf { it.isNotBlank() } ?: continue
            map[name] = obj.str("value") ?: continue
        }
        return map.takeIf { it.isNotEmpty() }
    }

    /**
     * Parses a Netscape `cookies.txt` paste into `name → value`, or `null` if no row matches the 7-column
     * shape. `#HttpOnly_` rows are included; other `#`-prefixed rows are comments.
     */
    private fun parseNetscapeCookieLines(text: String): Map<String, String>? {
        val map = mutableMapOf<String, String>()
        for (line in text.split(*charArrayOf())) {
            val rawLine = line.trimEnd(*charArrayOf())
            if (rawLine.isBlank()) continue
            val data = rawLine.removePrefix(NETSCAPE_HTTP_ONLY_PREFIX)
            if (data.startsWith("#")) continue
            val cols = data.split(*charArrayOf())
            if (cols.size == 7) {
                val name = cols[5].trim()
                if (name.isEmpty()) continue
                map[name] = cols[6].trim()
            }
        }
        return map.takeIf { it.isNotEmpty() }
    }

    /** `#HttpOnly_` prefix in Netscape cookies.txt for `HttpOnly` cookies. */
    private const val NETSCAPE_HTTP_ONLY_PREFIX = "#HttpOnly_"
}
