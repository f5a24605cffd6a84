package dev.calnonex.offleash.core.auth

/**
 * The build-time outcome of resolving a build's OAuth client values.
 */
sealed interface OAuthClientResolution {
    /** No client configured at all. */
    object Absent : OAuthClientResolution

    /** A well-formed client pair for this build. */
    data class Configured(val identity: OAuthClientIdentity) : OAuthClientResolution

    /**
     * Partial configuration, or a client class this build does not recognize.
     */
    data class Malformed(val detail: String) : OAuthClientResolution
}
