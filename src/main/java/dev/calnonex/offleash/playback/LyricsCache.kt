/*
 * Keeps recently used lyrics per videoId in an access-ordered map that drops the least recently
 * used entry beyond maxEntries; all four methods are synchronized on the cache.
 */
package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.LyricsResult

/**
 * Bounded in-memory LRU cache for resolved lyrics, keyed by videoId.
 */
class LyricsCache(private val maxEntries: Int = 24) {
    /**
     * Passing true as the third argument orders entries by access, so reads refresh recency too.
     */
    private val entries =
        object : LinkedHashMap<String, LyricsResult>(16, 0.75f, true) {
            // Runs after each insert: with maxEntries 24, adding a 25th distinct videoId evicts
            // the least recently used one.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, LyricsResult>): Boolean = size > maxEntries
        }

    /**
     * Returns null on a miss; a hit counts as a use.
     */
    @Synchronized
    fun get(videoId: String): LyricsResult? = entries[videoId]

    @Synchronized
    fun put(videoId: String, result: LyricsResult) { entries[videoId] = result }

    /** Drops everything. */
    @Synchronized
    fun clear() { entries.clear() }

    @Synchronized
    fun size(): Int = entries.size
}
