package dev.calnonex.offleash.core.auth

/** Outcome of the OAuth redirect-code exchange. */
sealed interface RedirectResult {
    /** Google redirected back with an authorization [code]. */
    data class Code(val code: String) : RedirectResult

    /** The user denied or cancelled the grant. */
    object Denied : RedirectResult

    /** Exchange failed for any other reason. */
    data class Failed(val detail: String) : RedirectResult
}
