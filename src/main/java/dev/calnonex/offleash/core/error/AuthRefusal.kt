@file:JvmName("OffleashExceptionKt")

package dev.calnonex.offleash.core.error

/**
 * Did YouTube answer with a "you're signed out" refusal rather than with
 * content? [ContextRejected] always is one; a [PlayerRefused] is one exactly
 * when its reason contains LOGIN_REQUIRED (case-insensitive).
 */
val OffleashException.isAuthRefusal: Boolean
    get() = when (this) {
        is ContextRejected -> true
        is PlayerRefused -> reason.contains("LOGIN_REQUIRED", ignoreCase = true)
        else -> false
    }
