package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.api.YoutubeiContexts
import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.model.StreamInfo

/**
 * Resolved streams are cached for [CACHE_TTL_MS]; the whole cache is cleared
 * once it holds [CACHE_MAX_ENTRIES] entries.
 */
private const val CACHE_MAX_ENTRIES = 64
/**
 * 5 * 60 * 1000 = 300,000 ms, which is five minutes.
 */
private const val CACHE_TTL_MS = 5 * 60 * 1000L

/**
 * Resolves a video id to a playable stream over two roads:
 *
 * 1. **Account road** — taken first whenever an [AuthSession] exists.
 * 2. **Anonymous road** — the contexts of [YoutubeiContexts.ANONYMOUS_ROAD],
 *    tried in order without auth. Taken when there is no session, and as the
 *    fallback when the account attempt fails.
 *
 * With a bearer token, a single OAuth call is tried first; any failure falls
 * through to [resolve]'s roads for that call.
 */
class PlaybackResolver(
    private val client: YoutubeiClient,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Scope and fingerprint are in the key, so a stream resolved under one credential kind or
    // credential never serves another.
    private data class CacheKey(
        val videoId: String,
        val quality: QualityPreference,
        val authScope: String,
        val authFingerprint: Int,
    )

    // Every streamCache read and write holds this lock. An access-ordered LinkedHashMap reorders
    // entries on get, so even reads mutate it.
    private val cacheLock = Any()
    // Access-ordered map of key to (write time, stream).
    private val streamCache =
        LinkedHashMap<CacheKey, Pair<Long, ResolvedStream>>(
            CACHE_MAX_ENTRIES + 1,
            0.75f,
            true,
        )

    /**
     * Resolve [videoId]. A non-null [bearerToken] tries the OAuth call first;
     * otherwise (and when it fails) a non-null [auth] takes the account road,
     * and null means anonymous. [forceFresh] skips the cache read; the result
     * is still cached.
     */
    fun resolve(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference = QualityPreference.HIGH,
        bearerToken: String?,
        forceFresh: Boolean = false,
    ): ResolvedStream {
        /**
         * A bearer call caches under the "bearer" scope. Its fallback through resolve also caches
         * under that overload's cookie or anonymous key.
         */
        val key = cacheKey(videoId, quality, auth, bearerToken)
        if (!forceFresh) cachedStream(key)?.let { return it }
        val fresh = resolveWithBearer(videoId, auth, quality, bearerToken, forceFresh)
        cacheStream(key, fresh)
        return fresh
    }

    private fun cacheKey(
        videoId: String,
        quality: QualityPreference,
        auth: AuthSession?,
        bearerToken: String?,
    ) = CacheKey(
        videoId = videoId,
        quality = quality,
        authScope =
            when {
                // A bearer outranks a cookie session, matching resolveWithBearer trying OAuth
                // first.
                bearerToken != null -> "bearer"
                auth != null -> "cookie"
                else -> "anonymous"
            },
        // Only a hash of the credentials goes into the key.
        authFingerprint =
            when {
                // Anonymous keys use 0 because there is no credential to hash.
                bearerToken != null -> bearerToken.hashCode()
                auth != null -> auth.hashCode()
                else -> 0
            },
    )

    /** Cached hit; expired entries are evicted lazily on read. */
    private fun cachedStream(key: CacheKey): ResolvedStream? =
        synchronized(cacheLock) {
            val (writtenAt, stream) = streamCache[key] ?: return null
            // The comparison is strictly greater, so an entry exactly 300,000 ms old is still
            // served.
            return if (nowMs() - writtenAt > CACHE_TTL_MS) {
                streamCache.remove(key)
                null
            } else {
                stream
            }
        }

    private fun cacheStream(
        key: CacheKey,
        stream: ResolvedStream,
    ) = synchronized(cacheLock) {
        // At 64 entries the whole map is emptied before the insert, so it never holds more than
        // 64.
        if (streamCache.size >= CACHE_MAX_ENTRIES) streamCache.clear()
        streamCache[key] = nowMs() to stream
    }

    /**
     * OAuth-first hit with fallback to [resolve] without the bearer. The
     * failed OAuth attempt is recorded ahead of the fallback's attempts.
     */
    private fun resolveWithBearer(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference,
        bearerToken: String?,
        forceFresh: Boolean,
    ): ResolvedStream {
        // Without a token this goes straight to the cookie or anonymous overload.
        if (bearerToken == null) return resolve(videoId, auth, quality, forceFresh)
        val failure: OffleashException =
            try {
                // Returning from inside try means only a thrown call reaches the fallback.
                return ResolvedStream(
                    client.streamInfoOAuth(videoId, bearerToken, quality),
                    "account",
                    listOf(RoadAttempt("account", "served:ANDROID_MUSIC")),
                )
            } catch (e: OffleashException) {
                e
            } catch (e: Exception) {
                // Non-Offleash errors become a NetworkFailure named after the exception class, so
                // attempts always record a class name.
                NetworkFailure(e.javaClass.simpleName)
            }
        // The fallback's stream and road are kept; only its attempts get the OAuth failure
        // prepended.
        val fallback = resolve(videoId, auth, quality, forceFresh)
        return fallback.copy(
            attempts =
                listOf(
                    RoadAttempt("account", "${failure.javaClass.simpleName}:ANDROID_MUSIC"),
                ) + fallback.attempts,
        )
    }

    // This overload has no bearer parameter. resolveWithBearer's fallback lands here.
    fun resolve(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference = QualityPreference.HIGH,
        // Skips the cache read only; the fresh result is still cached.
        forceFresh: Boolean = false,
    ): ResolvedStream {
        val key = cacheKey(videoId, quality, auth, bearerToken = null)
        return (if (!forceFresh) cachedStream(key) else null)
            ?: resolveOnRoads(videoId, auth, quality).also { cacheStream(key, it) }
    }

    private fun resolveOnRoads(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference,
    ): ResolvedStream {
        // No session: anonymous road only.
        if (auth == null) {
            val (info, attempts) = resolveAnonymous(videoId, quality)
            return ResolvedStream(info, "anonymous", attempts)
        }
        // Signed in: the account road comes first.
        val accountFailure: OffleashException =
            try {
                val info = client.streamInfoAuthed(videoId, auth, quality)
                return ResolvedStream(info, "account", listOf(RoadAttempt("account", "served")))
            } catch (e: OffleashException) {
                e
            } catch (e: Exception) {
                NetworkFailure(e.javaClass.simpleName)
            }
        // Account road failed: fall back to the anonymous road, keeping its first failure.
        val attempts = mutableListOf(RoadAttempt("account", accountFailure.javaClass.simpleName))
        var firstFailure: OffleashException? = null
        for (context in YoutubeiContexts.ANONYMOUS_ROAD) {
            try {
                val info = client.streamInfo(videoId, context, quality)
                attempts += RoadAttempt("anonymous", "served:${context.clientName}")
                return ResolvedStream(info, "anonymous", attempts)
            } catch (e: Exception) {
                val failure = e as? OffleashException ?: NetworkFailure(e.javaClass.simpleName)
                if (firstFailure == null) firstFailure = failure
                attempts += RoadAttempt("anonymous", "${failure.javaClass.simpleName}:${context.clientName}")
            }
        }
        // This carries both the account failure and the first anonymous one. NetworkFailure(null)
        // stands in only when ANONYMOUS_ROAD has no contexts.
        throw AllRoadsRefused(accountFailure, firstFailure ?: NetworkFailure(null))
    }

    private fun resolveAnonymous(
        videoId: String,
        quality: QualityPreference,
    ): Pair<StreamInfo, List<RoadAttempt>> {
        val attempts = mutableListOf<RoadAttempt>()
        var firstFailure: OffleashException? = null
        for (context in YoutubeiContexts.ANONYMOUS_ROAD) {
            try {
                val filled = client.streamInfo(videoId, context, quality)
                attempts += RoadAttempt("anonymous", "served:${context.clientName}")
                return filled to attempts
            } catch (e: Exception) {
                val failure = e as? OffleashException ?: NetworkFailure(e.javaClass.simpleName)
                if (firstFailure == null) firstFailure = failure
                attempts += RoadAttempt("anonymous", "${failure.javaClass.simpleName}:${context.clientName}")
            }
        }
        // Only the first failure is thrown. Later failures survive only in the discarded attempts
        // list.
        throw firstFailure ?: NetworkFailure(null)
    }
}
