package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.str
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Native authorization-code + PKCE against Google. [GoogleNativeAuth] is pure Kotlin: it builds
 * the authorization URL, scans the redirect for the code, and speaks `/token` and `/revoke` form
 * POSTs, but never touches `android.*`.
 *
 * Every form POST carries the `client_id`; no client secret is sent. Failures are reported as
 * [CodeExchangeResult.Failed] / [RefreshResult.Failed] details, and the transport paths name only
 * the exception class, never its message.
 */
class GoogleNativeAuth(
    private val transport: HttpTransport,
    /** The OAuth client id; null or blank means the flow is unconfigured. */
    val clientId: String?,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Whether a client id is configured. When false, [beginAuthorization] builds no URL and the
     * token calls fail with `client_not_configured`.
     */
    val isConfigured: Boolean get() = !clientId.isNullOrBlank()

    /**
     * Builds a fresh sign-in handoff for [redirectUri], with its own PKCE verifier and CSRF state.
     * The caller opens [NativeAuthorizationRequest.authorizationUrl] and keeps the request until
     * the redirect comes back. Null when unconfigured.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun beginAuthorization(redirectUri: String): NativeAuthorizationRequest? {
        // A blank id is treated as unconfigured, matching isConfigured.
        val id = clientId?.takeIf { it.isNotBlank() } ?: return null
        val state = Pkce.newState(random)
        // Each call mints a new state and verifier; the returned request is where they are kept,
        // and exchangeCode needs the same verifier later.
        val verifier = Pkce.newVerifier(random)
        return NativeAuthorizationRequest(
            authorizationUrl = authorizationUrl(id, redirectUri, state, verifier),
            state = state,
            codeVerifier = verifier,
            redirectUri = redirectUri,
        )
    }

    /**
     * The authorization URL — pure. `access_type=offline` + `prompt=consent` ask for a
     * `refresh_token`; `response_type=code` with a `code_challenge` is PKCE.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun authorizationUrl(clientId: String, redirectUri: String, state: String, codeVerifier: String): String {
        val query = listOf(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "scope" to GoogleOAuth.SCOPE,
            "state" to state,
            "code_challenge" to Pkce.challengeS256(codeVerifier),
            "code_challenge_method" to "S256",
            "access_type" to "offline",
            "prompt" to "consent",
        ).joinToString("&") { (k, v) -> "${urlEncode(k)}=${urlEncode(v)}" }
        // AUTHORIZATION_URL carries no query of its own, so a single '?' joins it to the encoded
        // parameters.
        return "${GoogleOAuth.AUTHORIZATION_URL}?$query"
    }

    /**
     * Scans a returned redirect for the auth code — pure. [returnedUri] is where the browser
     * landed; [expectedRedirectUri] is what we actually sent, and [expectedState] what we actually
     * minted.
     *
     * An `error` answer is reported first: `access_denied` — the user declining consent — maps to
     * [RedirectResult.Denied]. Otherwise the `state` check comes before the code, so a code paired
     * with a mismatched (or missing) state routes to [RedirectResult.Failed] `state_mismatch` and
     * the code is ignored — the CSRF guard.
     */
    fun parseRedirect(returnedUri: String, expectedRedirectUri: String, expectedState: String): RedirectResult {
        val q = returnedUri.indexOf('?')
        // Only the part before the first '?' is compared, and by exact string match, so a
        // different scheme, host, path or a trailing slash fails here.
        val landedAt = if (q >= 0) returnedUri.substring(0, q) else returnedUri
        if (landedAt != expectedRedirectUri) {
            // A redirect that did not land on the handler we set is not ours to scan.
            return RedirectResult.Failed("unexpected_redirect_destination")
        }
        // Landing on the handler with no query at all means there is neither an error, a state nor
        // a code to read.
        if (q < 0) return RedirectResult.Failed("redirect carried no answer")

        // Keys and values are decoded before lookup, so an escaped `st%61te` still counts as
        // `state`.
        val fields = parseQuery(returnedUri.substring(q + 1))
        fields["error"]?.let { error ->
            return if (error == "access_denied") {
                RedirectResult.Denied
            } else {
                // Unknown codes are masked, so arbitrary text from the redirect never reaches the
                // failure detail.
                RedirectResult.Failed("redirect error: ${errorCodeForDetail(error)}")
            }
        }
        // CSRF: the returned state must match what we minted, whatever code accompanies it.
        if (fields["state"] != expectedState) {
            return RedirectResult.Failed("state_mismatch")
        }
        val code = fields["code"]
        if (code.isNullOrBlank()) return RedirectResult.Failed("redirect carried no code")
        return RedirectResult.Code(code)
    }

    /**
     * The auth-code → token leg, one `POST /token`: `grant_type=authorization_code` + the
     * `client_id` + `code` + `code_verifier` + `redirect_uri`. Every failure is a
     * [CodeExchangeResult.Failed]; the transport path never interpolates the exception message.
     */
    fun exchangeCode(code: String, codeVerifier: String, redirectUri: String): CodeExchangeResult {
        val id = clientId?.takeIf { it.isNotBlank() }
            ?: return CodeExchangeResult.Failed(NOT_CONFIGURED_DETAIL)
        val response = try {
            transport.postForm(
                url = GoogleOAuth.TOKEN_URL,
                headers = FORM_HEADERS,
                formBody = formBody(
                    "client_id" to id,
                    "code" to code,
                    "code_verifier" to codeVerifier,
                    "grant_type" to GoogleOAuth.GRANT_TYPE_AUTHORIZATION_CODE,
                    "redirect_uri" to redirectUri,
                ),
            )
        } catch (e: Exception) {
            return CodeExchangeResult.Failed("transport: ${e.javaClass.simpleName}")
        }
        if (response.status != 200) {
            // An error body that is not JSON, or has no `error` field, is reported as "no error
            // code".
            val error = parseJsonObject(response.body)?.str("error")
            return CodeExchangeResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(error)}")
        }
        val root = parseJsonObject(response.body)
            ?: return CodeExchangeResult.Failed("grant body was not valid JSON")
        val tokens = parseTokens(root)
        // A 200 that lacks an access token is still a failure, not a partial grant.
        if (tokens.accessToken.isBlank()) return CodeExchangeResult.Failed("grant carried no access token")
        return CodeExchangeResult.Granted(tokens)
    }

    /**
     * The `refresh_token` grant, one `POST /token`: `client_id` + `refresh_token` +
     * `grant_type=refresh_token`, and no client secret. A 200 without a `refresh_token` yields
     * [GoogleTokens.refreshToken] `= null`. An `invalid_grant` error body → [RefreshResult.Revoked];
     * every other non-200 answer → [RefreshResult.Failed].
     */
    fun refreshTokens(refreshToken: String): RefreshResult {
        val id = clientId?.takeIf { it.isNotBlank() }
            ?: return RefreshResult.Failed(NOT_CONFIGURED_DETAIL)
        val response = try {
            transport.postForm(
                url = GoogleOAuth.TOKEN_URL,
                headers = FORM_HEADERS,
                formBody = formBody(
                    "client_id" to id,
                    "refresh_token" to refreshToken,
                    "grant_type" to "refresh_token",
                ),
            )
        } catch (e: Exception) {
            return RefreshResult.Failed("transport: ${e.javaClass.simpleName}")
        }
        if (response.status != 200) {
            val error = parseJsonObject(response.body)?.str("error")
            // Only a non-200 answer whose `error` is exactly `invalid_grant` counts as revoked; an
            // unreadable body falls to Failed.
            return if (error == "invalid_grant") {
                RefreshResult.Revoked
            } else {
                RefreshResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(error)}")
            }
        }
        val root = parseJsonObject(response.body)
            ?: return RefreshResult.Failed("refresh body was not valid JSON")
        val tokens = parseTokens(root)
        if (tokens.accessToken.isBlank()) return RefreshResult.Failed("refresh carried no access token")
        // `refreshToken` may be null; its absence is not a failure.
        return RefreshResult.Refreshed(tokens)
    }

    /**
     * Revokes [token] at Google's revocation endpoint — one `POST /revoke`. Best-effort and never
     * throws: returns `true` only on an HTTP 200 and `false` on any other status or a transport
     * failure.
     */
    fun revokeToken(token: String): Boolean {
        val response = try {
            transport.postForm(
                url = GoogleOAuth.REVOKE_URL,
                headers = FORM_HEADERS,
                formBody = formBody("token" to token),
            )
        } catch (_: Exception) {
            return false
        }
        // Any status other than 200, including other 2xx codes, reports false.
        return response.status == 200
    }

    /**
     * A missing `access_token` becomes "" rather than null, so callers reject it with one isBlank
     * check.
     */
    private fun parseTokens(root: JsonObject) = GoogleTokens(
        accessToken = root.str("access_token") ?: "",
        refreshToken = root.str("refresh_token"),
        expiresInSeconds = root.long("expires_in") ?: DEFAULT_TOKEN_LIFETIME_SECONDS,
        tokenType = root.str("token_type"),
        scope = root.str("scope"),
        idToken = root.str("id_token"),
    )

    /**
     * A body that is not JSON, or whose root is not an object, yields null instead of throwing, so
     * error bodies of any shape are handled.
     */
    private fun parseJsonObject(body: String): JsonObject? = runCatching {
        Json.parseToJsonElement(body).asObj()
    }.getOrNull()

    /**
     * longOrNull reads both 3599 and "3599"; a fractional, non-numeric or nested value gives null,
     * and parseTokens then falls back to 3600.
     */
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    /* ---- pure URL / form helpers ---- */

    /** Parses an `application/x-www-form-urlencoded` query (or any `k=v&k=v` run) into a map. */
    private fun parseQuery(query: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (query.isEmpty()) return out
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            // A pair without '=' becomes a key with an empty value; "=x" yields an empty key.
            val k = if (eq >= 0) pair.substring(0, eq) else pair
            val v = if (eq >= 0) pair.substring(eq + 1) else ""
            // A repeated key keeps its last value, because each assignment overwrites the earlier
            // one.
            out[urlDecode(k)] = urlDecode(v)
        }
        return out
    }

    private fun formBody(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> "${urlEncode(k)}=${urlEncode(v)}" }

    /**
     * Form encoding: spaces become '+', so SCOPE is sent as
     * "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fyoutube+openid+profile+email".
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * URLDecoder throws on a malformed escape such as "%zz"; the raw text is kept instead, so one
     * bad pair does not sink the whole parse. It also turns '+' into a space.
     */
    private fun urlDecode(value: String): String = try {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (_: Exception) {
        value
    }

    private companion object {
        /** Lifetime assumed when a `/token` response omits `expires_in`. */
        const val DEFAULT_TOKEN_LIFETIME_SECONDS: Long = 3600L

        const val NOT_CONFIGURED_DETAIL: String = "client_not_configured"

        /**
         * The body is always form-encoded by formBody, while the answer is expected as JSON.
         */
        val FORM_HEADERS: Map<String, String> = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )

        /** OAuth error codes that may be echoed into a failure detail as-is. */
        val KNOWN_ERROR_CODES: Set<String> = setOf(
            "access_denied",
            "admin_policy_enforced",
            "disallowed_useragent",
            "invalid_client",
            "invalid_grant",
            "invalid_request",
            "invalid_scope",
            "org_internal",
            "redirect_uri_mismatch",
            "server_error",
            "temporarily_unavailable",
            "unauthorized_client",
            "unsupported_grant_type",
        )

        /** Maps a returned error code to a bounded detail: known codes pass through, others are masked. */
        fun errorCodeForDetail(error: String?): String = when {
            error == null -> "no error code"
            // Codes outside KNOWN_ERROR_CODES are masked rather than echoed, which keeps the
            // detail to a fixed set of values.
            error !in KNOWN_ERROR_CODES -> "unrecognized error"
            else -> error
        }
    }
}
