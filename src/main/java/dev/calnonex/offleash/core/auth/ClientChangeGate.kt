package dev.calnonex.offleash.core.auth

/**
 * The startup client-change gate: decides whether a persisted OAuth sign-in (a
 * refresh token sealed under whatever client created it) survives the client the
 * CURRENT build is configured for.
 *
 * Pure and side-effect-free.
 */
object ClientChangeGate {
    /**
     * [sealedClientLabel] is the stored tokens' client-kind wire key. [buildKind] is
     * this build's resolved kind (null = not configured to connect). Three-way outcome:
     *  - [ClientGateDecision.CARRY] — configured and the sealed client matches.
     *  - [ClientGateDecision.CLEAR_UNCONFIGURED] — the build is not configured to connect.
     *  - [ClientGateDecision.CLEAN_RESIGN] — the build IS configured but the sealed
     *    client differs. A null or unrecognised label is treated as the shared client.
     */
    fun decide(
        sealedClientLabel: String?,
        buildKind: OAuthClientKind?,
    ): ClientGateDecision {
        // Checked first, so an unconfigured build clears the session even when the sealed label
        // would match.
        if (buildKind == null) return ClientGateDecision.CLEAR_UNCONFIGURED
        // A null or unknown label maps to SHARED, so a SHARED build carries tokens that have no
        // label.
        val sealedKind =
            when {
                sealedClientLabel == OAuthClientKind.OWNER.label -> OAuthClientKind.OWNER

                sealedClientLabel == OAuthClientKind.ANDROID.label -> OAuthClientKind.ANDROID

                else -> OAuthClientKind.SHARED
            }
        return if (sealedKind == buildKind) ClientGateDecision.CARRY else ClientGateDecision.CLEAN_RESIGN
    }
}
