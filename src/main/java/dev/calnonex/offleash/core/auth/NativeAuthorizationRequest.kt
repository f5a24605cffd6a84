/*
 * Bundles an authorization URL with its state, code verifier and redirect URI.
 */
package dev.calnonex.offleash.core.auth

data class NativeAuthorizationRequest(
    val authorizationUrl: String,
    val state: String,
    val codeVerifier: String,
    val redirectUri: String,
)
