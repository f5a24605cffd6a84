package dev.calnonex.offleash.data

import java.io.IOException
import kotlin.ranges.LongRange

/**
 * Fetches inclusive byte ranges from a download URL.
 */
interface ChunkFetcher {
    /** Total length in bytes, or null if unknown. */
    fun probeTotalBytes(url: String): Long?

    /** @throws DownloadFailed when the range can't be fetched */
    @Throws(DownloadFailed::class, IOException::class)
    fun fetchRange(url: String, window: LongRange): ByteArray
}
