/*
 * Holds a client id, secret and kind; resolve turns raw, possibly null build values into Absent,
 * Configured or Malformed, with id and secret stored trimmed.
 */
package dev.calnonex.offleash.core.auth

/**
 * A build's OAuth client pair.
 */
data class OAuthClientIdentity(
    val clientId: String,
    val clientSecret: String,
    val kind: OAuthClientKind,
) {
    companion object {
        /**
         * Resolves a build's injected values into a client identity, or names exactly
         * why there is none. Partial configuration is [OAuthClientResolution.Malformed].
         */
        fun resolve(
            clientId: String?,
            clientSecret: String?,
            kindLabel: String?,
        ): OAuthClientResolution {
            // Null and whitespace-only inputs both become empty here, so either counts as missing.
            val id = clientId?.trim().orEmpty()
            val secret = clientSecret?.trim().orEmpty()
            val label = kindLabel?.trim().orEmpty()
            return when {
                // Only all three empty means Absent; every other mix of empties is Malformed,
                // checked top to bottom.
                id.isEmpty() && secret.isEmpty() && label.isEmpty() ->
                    OAuthClientResolution.Absent
                // Example: a label "owner" with no id or secret lands here, not in the id-only
                // case below.
                id.isEmpty() && secret.isEmpty() ->
                    OAuthClientResolution.Malformed("a client class arrived with no client pair")
                id.isEmpty() ->
                    OAuthClientResolution.Malformed("a client secret arrived with no client id")
                secret.isEmpty() ->
                    OAuthClientResolution.Malformed("a client id arrived with no client secret")
                label.isEmpty() ->
                    OAuthClientResolution.Malformed("a client pair arrived with no client class")
                // Labels compare exactly after trimming, so " owner " matches but "Owner" does
                // not; "android" reaches the else branch.
                label == OAuthClientKind.OWNER.label ->
                    OAuthClientResolution.Configured(OAuthClientIdentity(id, secret, OAuthClientKind.OWNER))
                label == OAuthClientKind.SHARED.label ->
                    OAuthClientResolution.Configured(OAuthClientIdentity(id, secret, OAuthClientKind.SHARED))
                else ->
                    OAuthClientResolution.Malformed("an unknown client class arrived")
            }
        }
    }
}
