package dev.calnonex.offleash.data

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Only Google video GETs are rewritten and reported; every other request passes through unchanged
 * and unreported.
 */
class RangeInterceptor(
    private val windowStore: StreamWindowStore? = null,
    private val onGoogleVideoResponse: ((code: Int, host: String, shape: StreamFetchShape) -> Unit)? = null,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val isGoogleVideo = isGoogleVideoGet(original.method, original.url.host)
        val request = if (!isGoogleVideo) {
            original
        } else {
            val store = windowStore
            // Without a store no URL counts as unshaped, so every Google video GET is shaped.
            if (store != null && store.isUnshaped(original.url.toString())) {
                // Unshaped URL: the Range header is left as is; only Accept-Encoding is dropped.
                original.newBuilder()
                    .removeHeader("Accept-Encoding")
                    .build()
            } else {
                // Shaped URLs use their store window, or the default ceiling when none is known.
                val windowBytes = windowStore?.windowFor(original.url.toString()) ?: STREAM_RANGE_WINDOW_BYTES
                val range = normalizedRangeHeader(
                    original.method,
                    original.url.host,
                    original.header("Range"),
                    windowBytes,
                )
                // When range is null, the original Range header, whether bounded or unparseable,
                // is kept as sent.
                original.newBuilder()
                    // Drop Accept-Encoding on every shaped GET.
                    .removeHeader("Accept-Encoding")
                    .apply { range?.let { header("Range", it) } }
                    .build()
            }
        }

        val response = chain.proceed(request)
        // This reports the request actually sent, after rewriting, not the caller's original
        // headers.
        if (isGoogleVideo) {
            onGoogleVideoResponse?.invoke(
                response.code,
                original.url.host,
                describeShape(
                    request.header("Range"),
                    request.header("User-Agent"),
                    request.header("Accept-Encoding"),
                ),
            )
        }
        return response
    }

    companion object {
        /** Default bounded window size for a ranged request. */
        const val STREAM_RANGE_WINDOW_BYTES: Long = 1024L * 1024L

        /**
         * This is non-positive, so if it is passed as a window, normalizedRangeHeader uses
         * STREAM_RANGE_WINDOW_BYTES instead.
         */
        const val UNSHAPED_WINDOW_BYTES: Long = -1L

        /** De-escalating window sizes from 1 MiB down to 2 KiB. */
        val STREAM_WINDOW_LADDER: List<Long> = listOf(STREAM_RANGE_WINDOW_BYTES, 256L * 1024L, 64L * 1024L, 2L * 1024L)

        private val RANGE_PATTERN = Regex("""^bytes=(\d+)-(\d*)$""")

        /**
         * The end offset is inclusive, so the range spans exactly windowBytes bytes.
         */
        fun boundedRangeHeader(start: Long, windowBytes: Long): String =
            "bytes=$start-${start + windowBytes - 1L}"

        /**
         * The host must be a subdomain; a bare googlevideo.com does not match.
         */
        fun isGoogleVideoGet(method: String, host: String): Boolean =
            method.equals("GET", ignoreCase = true) && host.endsWith(".googlevideo.com")

        fun normalizedRangeHeader(method: String, host: String, existingRange: String?): String? =
            normalizedRangeHeader(method, host, existingRange, STREAM_RANGE_WINDOW_BYTES)

        /**
         * Returns a bounded Range for a missing or open-ended one; null when the request is not a
         * Google video GET or the existing Range is already bounded or unparseable.
         */
        fun normalizedRangeHeader(method: String, host: String, existingRange: String?, windowBytes: Long): String? {
            if (!isGoogleVideoGet(method, host)) return null
            // Non-positive windows, including UNSHAPED_WINDOW_BYTES, fall back to the 1 MiB
            // default.
            val window = if (windowBytes > 0L) windowBytes else STREAM_RANGE_WINDOW_BYTES
            // With no Range at all, fetching starts at byte 0; with the default window that gives
            // bytes=0-1048575.
            val trimmed = existingRange?.trim()
                ?: return boundedRangeHeader(0L, window)
            val match = RANGE_PATTERN.matchEntire(trimmed) ?: return null
            // A digit run too large for a Long fails here, and the header is left unchanged.
            val start = match.groupValues[1].toLongOrNull() ?: return null
            if (match.groupValues[2].isNotEmpty()) return null
            // For example, the open-ended "bytes=500-" with a 1 MiB window becomes
            // "bytes=500-1049075".
            return boundedRangeHeader(start, window)
        }

        /**
         * Any User-Agent not starting with "okhttp/" reports as custom, and a missing one as
         * okhttp-default.
         */
        fun describeShape(range: String?, userAgent: String?, acceptEncoding: String?): StreamFetchShape = StreamFetchShape(
            range = range ?: "none",
            userAgent = if (userAgent != null && !userAgent.startsWith("okhttp/")) "custom" else "okhttp-default",
            acceptEncoding = acceptEncoding ?: "absent",
        )
    }
}
