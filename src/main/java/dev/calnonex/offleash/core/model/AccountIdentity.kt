package dev.calnonex.offleash.core.model

/**
 * One YouTube Music account, addressed by its [authUser] index. [pageId] is
 * the brand-channel id, if any.
 */
data class AccountIdentity(
    val name: String,
    val email: String?,
    val avatarUrl: String?,
    val authUser: Int,
    val pageId: String?,
    val isSelected: Boolean,
)
