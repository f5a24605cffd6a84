package dev.calnonex.offleash.data

import kotlin.ranges.LongRange

/**
 * Splits a known total byte length into inclusive byte windows.
 *
 * The windows tile `0 until totalBytes` exactly:
 * chunk N starts where chunk N-1 ended + 1. No overlap, no gaps.
 */
object DownloadChunkPlanner {
    /** 1 MiB. */
    const val DEFAULT_CHUNK_BYTES: Long = 1L * 1024 * 1024

    fun plan(
        totalBytes: Long,
        chunkBytes: Long = DEFAULT_CHUNK_BYTES,
    ): List<LongRange> {
        require(totalBytes >= 0) { "totalBytes must not be negative" }
        require(chunkBytes > 0) { "chunkBytes must be positive" }
        // A zero length gives no windows rather than one empty range.
        if (totalBytes == 0L) return emptyList()

        val result = mutableListOf<LongRange>()
        var offset = 0L
        while (offset < totalBytes) {
            // Example with 2,621,440 bytes and 1 MiB chunks: 0..1048575, 1048576..2097151, then
            // 2097152..2621439, capped by the total.
            val lastByte = minOf(offset + chunkBytes - 1, totalBytes - 1)
            result.add(offset..lastByte)
            offset = lastByte + 1
        }
        return result
    }

    /** Size of a window from [plan] (inclusive bounds). */
    fun windowSize(window: LongRange): Long = window.last - window.first + 1
}
