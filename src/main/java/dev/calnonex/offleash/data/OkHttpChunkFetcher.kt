/*
 * Downloads stream bytes with HTTP Range requests. probeTotalBytes sizes a stream with a one-byte
 * request, and fetchRange then gets each window. Failures in fetchRange surface as DownloadFailed.
 */
package dev.calnonex.offleash.data

import java.io.IOException
import kotlin.ranges.LongRange
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [ChunkFetcher] over [client]: each window is one `Range: bytes=first-last` GET.
 */
class OkHttpChunkFetcher(private val client: OkHttpClient) : ChunkFetcher {
    /** Asks for the first byte and reads the total from `Content-Range` (or a 200's length). */
    override fun probeTotalBytes(url: String): Long? =
        client.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute().use { response ->
            when (response.code) {
                // The part after the last slash is the total. For example, "bytes 0-0/5000" gives
                // 5000, while a "*" total gives null.
                206 -> response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                // A server that ignores Range sends the whole body, whose length is the total. An
                // unknown length of -1 becomes null.
                200 -> response.body?.contentLength()?.takeIf { it >= 0L }
                else -> null
            }
        }

    /**
     * The window is inclusive at both ends, like Range syntax, so 0..1023 asks for 1024 bytes.
     */
    override fun fetchRange(url: String, window: LongRange): ByteArray = try {
        client.newCall(Request.Builder().url(url).header("Range", "bytes=${window.first}-${window.last}").build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Any status outside 200..299 becomes DownloadFailed, and the message names the
                // status and the window.
                throw DownloadFailed("the stream answered HTTP ${response.code} for bytes ${window.first}-${window.last}")
            }
            response.body?.bytes() ?: ByteArray(0)
        }
    } catch (e: IOException) {
        // Only IOException is mapped here, and the message keeps just the exception's class name.
        throw DownloadFailed("the connection failed while fetching bytes ${window.first}-${window.last} (${e.javaClass.simpleName})")
    }
}
