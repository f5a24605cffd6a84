package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.model.AccountIdentity

/**
 * The result of trying to learn who a login belongs to.
 */
sealed interface IdentityLookup {
    /** The request was answered with a status that was not accepted. */
    data class Rejected(val httpStatus: Int) : IdentityLookup

    /** The request could not be made at all. */
    data class Failed(val detail: String?) : IdentityLookup

    /**
     * Success. [identities] may be empty.
     */
    data class Found(
        val identities: List<AccountIdentity>,
        val shapeSummary: String? = null,
    ) : IdentityLookup
}
