/*
 * Turns failures into short user-facing text along two paths: userMessage dispatches on the type
 * of a thrown error, while playerMessage takes a numeric player error code plus an optional HTTP
 * status. Both paths fall back to a generic retry message for anything they don't match. The
 * private helpers are shared between them. PlayerRefused text always comes from
 * playerRefusedMessage, whether it arrives directly or as the anonymous attempt inside
 * AllRoadsRefused. Nothing is stored between calls, so the functions can be called in any order.
 */
package dev.calnonex.offleash.ui

import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused

/**
 * Maps internal errors and player error codes to user-facing messages.
 */
object ErrorMessages {

    // ── Playback: networking (2xxx) ─────────────────────────────
    const val ERR_IO_NETWORK_CONNECTION_FAILED = 2001
    const val ERR_IO_NETWORK_CONNECTION_TIMEOUT = 2002
    const val ERR_IO_INVALID_HTTP_CONTENT_TYPE = 2003
    const val ERR_IO_BAD_HTTP_STATUS = 2004
    /**
     * Codes between the listed ones, such as 2005 to 2007, have no constant here, so playerMessage
     * sends them to its generic else branch.
     */
    const val ERR_IO_READ_POSITION_OUT_OF_RANGE = 2008

    // ── Playback: container / parsing (3xxx) ────────────────────
    const val ERR_PARSING_CONTAINER_UNSUPPORTED = 3003
    const val ERR_PARSING_MANIFEST_UNSUPPORTED = 3004

    // ── Playback: decoding (4xxx) ───────────────────────────────
    const val ERR_DECODER_INIT_FAILED = 4001
    const val ERR_DECODING_FAILED = 4003

    /** User-facing message for a thrown error. For [AllRoadsRefused] the
     *  reason of its anonymous attempt is appended. */
    fun userMessage(error: Throwable): String = when (error) {
        is AllRoadsRefused -> "YouTube refused this track. " + plainReason(error.anonymousError)
        is ContextRejected -> contextRejectedMessage(error)
        is PlayerRefused -> playerRefusedMessage(error.reason)
        is NoPlayableStream -> "No playable stream for this track — YouTube served only locked formats."
        is NetworkFailure -> "Couldn't reach YouTube Music — check your connection."
        is ParseFailure -> "YouTube Music answered in a shape this app doesn't understand yet — the app may need an update."
        else -> "Something went wrong. Try again."
    }

    /**
     * Either the numeric status or the server status string can decide the branch on its own, so a
     * string match still works when the HTTP status is something unrelated.
     */
    private fun contextRejectedMessage(error: ContextRejected): String {
        val status = error.httpStatus
        val serverStatus = error.serverStatus
        return when {
            // 401 / UNAUTHENTICATED keeps the generic message even if a 403 detail is present.
            status == 401 || serverStatus == "UNAUTHENTICATED" ->
                "YouTube refused the app's request — the app may need an update."
            // Reached only when neither 401 nor UNAUTHENTICATED matched, so status 500 with
            // PERMISSION_DENIED lands here, while 401 with PERMISSION_DENIED does not.
            status == 403 || serverStatus == "PERMISSION_DENIED" ->
                "YouTube refused this request."
            else -> "YouTube refused the app's request — the app may need an update."
        }
    }

    /** One-line reason for appending after another sentence. */
    private fun plainReason(error: OffleashException): String = when (error) {
        is ContextRejected -> "YouTube refused the app's request."
        is PlayerRefused -> playerRefusedMessage(error.reason)
        is NoPlayableStream -> "no playable stream was served."
        is NetworkFailure -> "the connection failed."
        is ParseFailure -> "YouTube answered in a shape the app doesn't understand."
        is AllRoadsRefused -> "refused both ways."
    }

    /**
     * LOGIN_REQUIRED may appear anywhere in the reason and in any letter case, so "login_required:
     * sign in" gets the "in the app" wording, and every other reason gets the shorter sentence.
     */
    private fun playerRefusedMessage(reason: String): String =
        if (reason.contains("LOGIN_REQUIRED", ignoreCase = true)) {
            "YouTube won't play this track in the app."
        } else {
            "YouTube won't play this track."
        }

    /**
     * Maps a player error code to a user-facing message.
     * [httpStatus] is the HTTP status for 2004 (bad HTTP status), null
     * otherwise.
     */
    fun playerMessage(errorCode: Int, httpStatus: Int?): String {
        // Codes are matched exactly against the constants above, and httpStatus is read only in
        // the 2004 branch; every other code ignores it.
        return when (errorCode) {
            // Statuses 403 and 404 get specific guidance, and any other value is printed inline:
            // 500 gives "answered HTTP 500", and null gives "answered HTTP unknown".
            ERR_IO_BAD_HTTP_STATUS -> when (httpStatus) {
                403 -> "YouTube refused this track's stream (HTTP 403) — the stream link was likely issued " +
                    "for a different network address or has expired. Try again; if it keeps happening, " +
                    "open About → Playback diagnostics and send a screenshot."
                404 -> "YouTube says this track's stream is gone (HTTP 404) — the link expired. " +
                    "Try again to fetch a fresh one."
                else -> "YouTube's stream server answered HTTP ${httpStatus ?: "unknown"}. Try again."
            }
            // All four transport codes share one connection message, so a timeout reads the same
            // as a failed connection or a bad content type.
            ERR_IO_NETWORK_CONNECTION_FAILED,
            ERR_IO_NETWORK_CONNECTION_TIMEOUT,
            ERR_IO_INVALID_HTTP_CONTENT_TYPE,
            ERR_IO_READ_POSITION_OUT_OF_RANGE ->
                "Couldn't load this track's audio — the connection failed. Check your connection and try again."
            // Container, manifest and decoder failures are all reported as a format that this
            // device can't play.
            ERR_PARSING_CONTAINER_UNSUPPORTED,
            ERR_PARSING_MANIFEST_UNSUPPORTED,
            ERR_DECODER_INIT_FAILED,
            ERR_DECODING_FAILED ->
                "This track's audio format can't be played on this device."
            else ->
                "Something went wrong playing this track. Try again; if it keeps happening, " +
                    "open About → Playback diagnostics and send a screenshot."
        }
    }
}
