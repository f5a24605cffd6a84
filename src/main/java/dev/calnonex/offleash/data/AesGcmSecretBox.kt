/*
 * Encrypts and decrypts byte arrays with AES-GCM, putting a fresh random 12-byte IV in front of
 * each output. encrypt takes its key from keyProvider. Only when the cipher rejects that key as
 * invalid does it retry once with a key from keyRegenerator. decrypt splits the IV back off and
 * uses keyProvider's key. It returns null on any failure instead of throwing.
 */
package dev.calnonex.offleash.data

import java.security.InvalidKeyException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Small symmetric AES-GCM helper.
 *
 * Stored format: [12-byte IV][ciphertext+tag].
 * Keys are provided by callers; an optional regenerator supplies a fresh key when the
 * current one is rejected during encryption.
 */
class AesGcmSecretBox(
    private val keyProvider: () -> SecretKey,
    private val keyRegenerator: (() -> SecretKey)? = null
) {
    fun encrypt(plain: ByteArray): ByteArray {
        return try {
            seal(keyProvider(), plain)
        } catch (e: InvalidKeyException) {
            // With no regenerator the original InvalidKeyException is rethrown, and a failure
            // during the retry seal propagates as is.
            val regenerated = keyRegenerator?.invoke() ?: throw e
            seal(regenerated, plain)
        }
    }

    private fun seal(key: SecretKey, plain: ByteArray): ByteArray {
        val iv = ByteArray(GCM_IV_BYTES)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        // Output length is 12 + plain.size + 16 tag bytes, so 10 plain bytes give a 38-byte blob.
        return iv + cipher.doFinal(plain)
    }

    /**
     * A blob of 12 bytes or fewer cannot hold any ciphertext and gives null. A wrong key or an
     * altered blob makes doFinal throw, which the catch also turns into null.
     */
    fun decrypt(blob: ByteArray): ByteArray? = try {
        if (blob.size <= GCM_IV_BYTES) null else {
            val iv = blob.copyOfRange(0, GCM_IV_BYTES)
            val encrypted = blob.copyOfRange(GCM_IV_BYTES, blob.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.doFinal(encrypted)
        }
    } catch (_: Exception) {
        null
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
