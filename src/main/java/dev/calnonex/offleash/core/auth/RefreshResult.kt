package dev.calnonex.offleash.core.auth

/** Result of a token refresh attempt. */
sealed interface RefreshResult {
    /** Google issued a new access token. */
    data class Refreshed(val tokens: GoogleTokens) : RefreshResult

    /** The refresh token is invalid or the grant was revoked — user must re-authorize. */
    object Revoked : RefreshResult

    /** The refresh failed for another reason. */
    data class Failed(val detail: String) : RefreshResult
}
