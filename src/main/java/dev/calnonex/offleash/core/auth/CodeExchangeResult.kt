package dev.calnonex.offleash.core.auth

/**
 * Terminal outcome of a device-code exchange. [Granted] carries the minted tokens.
 */
sealed interface CodeExchangeResult {
    data class Granted(
        val tokens: GoogleTokens,
    ) : CodeExchangeResult

    /**
     * Only a detail text is kept; no tokens are produced.
     */
    data class Failed(
        val detail: String,
    ) : CodeExchangeResult
}
