package dev.calnonex.offleash.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Per stream URL, the range window its fetches use: the winning window of the probe ladder, or
 * [RangeInterceptor.UNSHAPED_WINDOW_BYTES] for a URL fetched unshaped. Thread-safe; shared by
 * [RangeInterceptor] and the queue.
 */
class StreamWindowStore {
    private val windows = ConcurrentHashMap<String, Long>()

    fun isUnshaped(url: String): Boolean = windows[url] == RangeInterceptor.UNSHAPED_WINDOW_BYTES

    /** Null when no window is known for [url]. */
    fun windowFor(url: String): Long? = windows[url]

    fun recordUnshaped(url: String) {
        windows[url] = RangeInterceptor.UNSHAPED_WINDOW_BYTES
    }

    fun recordWinner(url: String, windowBytes: Long) {
        windows[url] = windowBytes
    }
}
