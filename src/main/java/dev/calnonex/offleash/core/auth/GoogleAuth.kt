package dev.calnonex.offleash.core.auth

/**
 * The sign-in client classification line.
 */
fun signInClientLine(kind: OAuthClientKind?): String = "client=${kind?.label ?: "unconfigured"}"
