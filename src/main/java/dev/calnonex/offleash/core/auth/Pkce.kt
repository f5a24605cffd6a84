package dev.calnonex.offleash.core.auth

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

/** RFC 7636 parameters for the authorization-code grant. */
object Pkce {
    /** Bytes behind the verifier; 43 base64url characters, the spec's floor. */
    const val VERIFIER_BYTES = 32
    /** Bytes behind the state nonce. */
    const val STATE_BYTES = 16

    /**
     * URL-safe alphabet with no padding, so 32 bytes give exactly 43 characters and 16 bytes give
     * 22.
     */
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    /** A fresh code verifier. */
    fun newVerifier(random: SecureRandom): String =
        ByteArray(VERIFIER_BYTES).also(random::nextBytes).let(base64Url::encodeToString)

    /** A fresh state nonce. */
    fun newState(random: SecureRandom): String =
        ByteArray(STATE_BYTES).also(random::nextBytes).let(base64Url::encodeToString)

    /** The S256 challenge for [verifier]: base64url(SHA-256(verifier)). */
    @Throws(NoSuchAlgorithmException::class)
    fun challengeS256(verifier: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
            .let(base64Url::encodeToString)

    /**
     * RFC 7636 §4.1: 43–128 characters from the unreserved set.
     */
    fun isValidVerifier(verifier: String): Boolean {
        // Length is checked first, so an input of the wrong length is rejected before any
        // character is scanned.
        if (verifier.length !in 43..128) return false
        // Only ASCII unreserved characters pass, so encoding a valid verifier as US_ASCII in
        // challengeS256 loses nothing.
        return verifier.all { character ->
            character in 'A'..'Z' ||
                character in 'a'..'z' ||
                character in '0'..'9' ||
                character == '-' ||
                character == '.' ||
                character == '_' ||
                character == '~'
        }
    }
}
