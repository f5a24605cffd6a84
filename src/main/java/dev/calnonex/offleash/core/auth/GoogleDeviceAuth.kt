package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.str
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * RFC 8628 device-authorization-grant client for Google's OAuth endpoints, sending `x-www-form-urlencoded`
 * bodies over the shared [HttpTransport] and parsing the replies with kotlinx.serialization.
 *
 * Every reply maps to a typed result; a transport throw is caught and reported as a failure instead of escaping.
 *
 * A failure detail carries only the OAuth error code (or a fixed placeholder), never the device code, a token, or
 * the response body. A missing or wrong-typed JSON field is treated as absent.
 * */
class GoogleDeviceAuth(
    private val transport: HttpTransport,
    /**
     * OAuth client identity used by the live calls. While it is `null`, [requestDeviceCode], [pollForToken] and
     * [refreshTokens] fail with [NOT_CONFIGURED_DETAIL].
     * */
    var identity: OAuthClientIdentity?,
) {

    /** Starts a device-authorization flow and parses the device-code reply. */
    fun requestDeviceCode(): DeviceCodeResult {
        // identity is read once into a local, so reassigning it while this call runs does not
        // change the client_id sent.
        val id = identity ?: return DeviceCodeResult.Failed(NOT_CONFIGURED_DETAIL)
        val response = try {
            transport.postForm(
                url = DEVICE_CODE_URL,
                headers = FORM_HEADERS,
                formBody = form(
                    "client_id" to id.clientId,
                    "scope" to SCOPE,
                )
            )
        } catch (e: Exception) {
            // Only the exception's class name goes into the detail; its message is dropped.
            return DeviceCodeResult.Failed("transport: ${e.javaClass.simpleName}")
        }
        // The body is parsed before the status is checked, so a non-JSON reply reports
        // "unparseable body" whatever its status, and the error code is only read from a parsed
        // object.
        val root = root(response.body)
            ?: return DeviceCodeResult.Failed("HTTP ${response.status}: unparseable body")
        if (response.status != 200) {
            return DeviceCodeResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(root.str("error"))}")
        }
        // A blank string is rejected the same way as an absent field, so Issued never holds an
        // empty device or user code.
        val deviceCode = root.str("device_code")?.takeIf { it.isNotBlank() }
            ?: return DeviceCodeResult.Failed("response carried no usable device_code")
        val userCode = root.str("user_code")?.takeIf { it.isNotBlank() }
            ?: return DeviceCodeResult.Failed("response carried no usable user_code")
        // A missing interval or expires_in takes its default (5 and 1800), and both are clamped to
        // at least 1. For example, interval 0 becomes 1, interval 900 becomes 300, and expires_in
        // 7200 becomes 3600.
        return DeviceCodeResult.Issued(
            DeviceCode(
                deviceCode = deviceCode,
                userCode = userCode,
                verificationUrl = root.str("verification_url") ?: "https://www.google.com/device",
                intervalSeconds = ((root.long("interval") ?: DEFAULT_INTERVAL_SECONDS)
                    .coerceIn(1, MAX_INTERVAL_SECONDS)),
                expiresInSeconds = ((root.long("expires_in") ?: DEFAULT_EXPIRES_SECONDS)
                    .coerceIn(1, MAX_EXPIRES_SECONDS)),
            )
        )
    }

    /**
     * Polls the token endpoint once with [deviceCode] and maps the reply to a result. A transport throw
     * becomes [TokenPollResult.Transient]. Otherwise the OAuth `error` code in the body maps to its
     * [TokenPollResult] case; any other reply is [TokenPollResult.Transient] on a 5xx and [TokenPollResult.Failed]
     * otherwise.
     *
     * On success it returns a [TokenPollResult.Granted] carrying every captured token.
     */
    fun pollForToken(deviceCode: String): TokenPollResult {
        // As in requestDeviceCode, identity is captured once for the whole call.
        val id = identity ?: return TokenPollResult.Failed(NOT_CONFIGURED_DETAIL)
        val response = try {
            transport.postForm(
                url = TOKEN_URL,
                headers = FORM_HEADERS,
                formBody = form(
                    "client_id" to id.clientId,
                    "client_secret" to id.clientSecret,
                    "device_code" to deviceCode,
                    "grant_type" to DEVICE_GRANT_TYPE,
                )
            )
        } catch (e: Exception) {
            // Here a transport throw is Transient so the poll loop can retry, whereas
            // refreshTokens reports the same throw as Failed.
            return TokenPollResult.Transient("transport: ${e.javaClass.simpleName}")
        }
        // Only a 200 is read as a grant. Every other status falls through to the error-code
        // mapping below, even when its body holds tokens.
        if (response.status == 200) {
            val root = root(response.body)
                ?: return TokenPollResult.Failed("grant body was not valid JSON")
            val granted = parseTokens(root)
            // parseTokens turns a missing access_token into "", so this check is what stops a 200
            // without a token from becoming Granted.
            if (granted.accessToken.isBlank()) return TokenPollResult.Failed("grant carried no access token")
            return TokenPollResult.Granted(granted)
        }
        // root returns null for a non-JSON body, so the code is null and the detail reads "no
        // error code".
        val code = root(response.body)?.str("error")
        // A recognised RFC 8628 code wins over the HTTP status. For example, a 400 carrying
        // authorization_pending maps to Pending, and a 503 with a non-JSON body maps to
        // Transient("HTTP 503: no error code").
        return when (code) {
            "authorization_pending" -> TokenPollResult.Pending
            "slow_down" -> TokenPollResult.SlowDown
            "expired_token" -> TokenPollResult.Expired
            "access_denied" -> TokenPollResult.Denied
            "invalid_grant" -> TokenPollResult.InvalidGrant
            else -> if (response.status in 500..599)
                TokenPollResult.Transient("HTTP ${response.status}: ${errorCodeForDetail(code)}")
            else
                TokenPollResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(code)}")
        }
    }

    /**
     * Trades [refreshToken] for a fresh access token. An `invalid_grant` reply maps to [RefreshResult.Revoked],
     * so a caller can tell a dead refresh token from any other failure, which maps to [RefreshResult.Failed].
     */
    fun refreshTokens(refreshToken: String): RefreshResult {
        val id = identity ?: return RefreshResult.Failed(NOT_CONFIGURED_DETAIL)
        val response = try {
            transport.postForm(
                url = TOKEN_URL,
                headers = FORM_HEADERS,
                formBody = form(
                    "client_id" to id.clientId,
                    "client_secret" to id.clientSecret,
                    "refresh_token" to refreshToken,
                    "grant_type" to REFRESH_GRANT_TYPE,
                )
            )
        } catch (e: Exception) {
            // The detail keeps the exception class name only, never its message.
            return RefreshResult.Failed("transport: ${e.javaClass.simpleName}")
        }
        if (response.status == 200) {
            val root = root(response.body)
                ?: return RefreshResult.Failed("refresh body was not valid JSON")
            val granted = parseTokens(root)
            if (granted.accessToken.isBlank()) return RefreshResult.Failed("refresh carried no access token")
            return RefreshResult.Refreshed(granted)
        }
        // Only invalid_grant is singled out as Revoked. Every other code, and every 5xx, comes
        // back as Failed.
        val code = root(response.body)?.str("error")
        return when (code) {
            "invalid_grant" -> RefreshResult.Revoked
            else -> RefreshResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(code)}")
        }
    }

    /** Best-effort revocation of [token].
     *  Returns `true` only on a 200; any throw reads as `false`. */
    fun revokeToken(token: String): Boolean = try {
        // Only the token is sent, and the reply body is ignored; the status alone decides the
        // result.
        transport.postForm(
            url = REVOKE_URL,
            headers = FORM_HEADERS,
            formBody = form("token" to token),
        ).status == 200
    } catch (e: Exception) {
        false
    }

    /**
     * Lifts a token-endpoint JSON reply into a [GoogleTokens],
     *  defaulting the lifetime when `expires_in` is absent.
     */
    private fun parseTokens(root: JsonObject): GoogleTokens = GoogleTokens(
        accessToken = root.str("access_token").orEmpty(),
        refreshToken = root.str("refresh_token"),
        expiresInSeconds = root.long("expires_in") ?: DEFAULT_TOKEN_LIFETIME_SECONDS,
        tokenType = root.str("token_type"),
        scope = root.str("scope"),
        idToken = root.str("id_token"),
    )

    /**
     * Parses [body] into a [JsonObject], or `null` when it is not valid JSON or not a JSON object.
     */
    private fun root(body: String): JsonObject? =
        runCatching { Json.parseToJsonElement(body).asObj() }.getOrNull()

    /** A numeric field's `Long` value, or `null` when it is absent or not a numeric primitive. */
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * Builds an `application/x-www-form-urlencoded` body from [fields], each key and value UTF-8 percent-encoded and
     * joined with `&`.
     */
    private fun form(vararg fields: Pair<String, String>): String =
        fields.joinToString("&") { (key, value) ->
            "${key.urlEncode()}=${value.urlEncode()}"
        }

    /** Percent-encodes `this` as UTF-8 for a `x-www-form-urlencoded` field. */
    private fun String.urlEncode(): String =
        URLEncoder.encode(this, Charsets.UTF_8.name())

    private companion object {

        private const val DEVICE_CODE_URL = "https://oauth2.googleapis.com/device/code"
        private const val TOKEN_URL = "https://oauth2.googleapis.com/token"
        private const val REVOKE_URL = "https://oauth2.googleapis.com/revoke"

        /** The RFC 8628 device grant type the token poll sends. */
        private const val DEVICE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:device_code"

        /** The refresh grant type [refreshTokens] sends. */
        private const val REFRESH_GRANT_TYPE = "refresh_token"

        /** The scope requested with the device code. */
        private const val SCOPE = "https://www.googleapis.com/auth/youtube openid profile email"

        /** Fallback device-code poll interval (seconds) when the response's `interval` is absent. */
        const val DEFAULT_INTERVAL_SECONDS = 5L

        /** Upper clamp for a device-code's `interval` (seconds). */
        const val MAX_INTERVAL_SECONDS = 300L

        /** Fallback device-code lifetime (seconds) when the response's `expires_in` is absent. */
        const val DEFAULT_EXPIRES_SECONDS = 1800L

        /** Upper clamp for a device-code's `expires_in` (seconds). */
        const val MAX_EXPIRES_SECONDS = 3600L

        /** Fallback access-token lifetime (seconds) when a token response's `expires_in` is absent. */
        const val DEFAULT_TOKEN_LIFETIME_SECONDS = 3600L

        /** The fixed `Failed` detail every live call returns while [identity] is `null`.
         *  Shared by [requestDeviceCode], [pollForToken], and [refreshTokens]. */
        const val NOT_CONFIGURED_DETAIL = "client_not_configured"

        /**
         * The form-POST headers sent to Google's OAuth endpoints.
         * */
        val FORM_HEADERS = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )

        /**
         * The RFC 6749/8628 error codes [errorCodeForDetail] passes through; anything else is reported as
         * "unrecognized error", keeping raw wire detail out of [TokenPollResult.Failed]/[RefreshResult.Failed]/
         * [DeviceCodeResult.Failed].
         */
        val KNOWN_ERROR_CODES = setOf(
            "authorization_pending",
            "slow_down",
            "expired_token",
            "access_denied",
            "invalid_grant",
            "unsupported_grant_type",
            "invalid_client",
            "invalid_request",
            "invalid_scope",
            "unauthorized_client",
            "server_error",
            "temporarily_unavailable",
        )

        /**
         * The `Failed`-detail token for an OAuth `error` code: the code itself when it is in [KNOWN_ERROR_CODES],
         * "no error code" when absent, "unrecognized error" otherwise.
         */
        fun errorCodeForDetail(code: String?): String = when {
            // An absent code and an unknown code get different placeholders, so the detail still
            // shows whether the server sent any error at all.
            code == null -> "no error code"
            // A known code is passed through unchanged, and none of them carries request data.
            code in KNOWN_ERROR_CODES -> code
            else -> "unrecognized error"
        }
    }
}
