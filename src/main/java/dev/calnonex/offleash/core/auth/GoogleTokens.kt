package dev.calnonex.offleash.core.auth

/**
 * The parsed result of a successful `/token` response.
 *
 * [refreshToken], [tokenType], [scope] and [idToken] are null when the response omits them.
 */
data class GoogleTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresInSeconds: Long,
    val tokenType: String?,
    val scope: String?,
    val idToken: String?,
)
