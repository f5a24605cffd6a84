package dev.calnonex.offleash.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object KeystoreSecretKey {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val cache = ConcurrentHashMap<String, SecretKey>()

    fun getOrCreate(alias: String): SecretKey {
        // A cache hit skips the keystore. Two threads missing at once may both load, and the later
        // put wins.
        cache[alias]?.let { return it }
        val key = loadOrCreate(alias)
        cache[alias] = key
        return key
    }

    private fun loadOrCreate(alias: String): SecretKey {
        // The AndroidKeyStore must be loaded before entries can be read or deleted.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        return try {
            generate(keyStore, alias)
        } catch (ex: Exception) {
            // A broken entry under this alias can block generation; drop it and try once more.
            runCatching { keyStore.deleteEntry(alias) }
            generate(keyStore, alias)
        }
    }

    /**
     * Always replaces both the stored and cached key for alias, so data encrypted with the old key
     * cannot be decrypted with the new one.
     */
    fun regenerate(alias: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        runCatching { keyStore.deleteEntry(alias) }
        return generate(keyStore, alias).also { cache[alias] = it }
    }

    private fun generate(
        keyStore: KeyStore,
        alias: String,
    ): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // AES-256 in GCM with no padding. Randomized encryption is off so callers may pass their
        // own IV.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
