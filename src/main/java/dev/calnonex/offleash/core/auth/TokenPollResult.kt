/*
 * Enumerates the outcomes of one token poll; only Granted carries tokens, while Failed and
 * Transient carry a detail string.
 */
package dev.calnonex.offleash.core.auth

sealed interface TokenPollResult {
    data class Granted(val tokens: GoogleTokens) : TokenPollResult
    object Pending : TokenPollResult
    object SlowDown : TokenPollResult
    object Expired : TokenPollResult
    object Denied : TokenPollResult
    data class Failed(val detail: String) : TokenPollResult
    data class Transient(val detail: String) : TokenPollResult
    object InvalidGrant : TokenPollResult
}
