package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.model.AccountIdentity

/** Outcome of checking whether a stored Google session is still signed in. */
sealed interface SessionValidation {
    /** Signed in; [identities] are the accounts found for the session. */
    data class Healthy(val identities: List<AccountIdentity>) : SessionValidation

    /** The session is not signed in; the user must sign in again. */
    object NeedsSignIn : SessionValidation

    /** The session state could not be determined; [detail] describes why, if known. */
    data class Unreachable(val detail: String?) : SessionValidation
}
