package dev.calnonex.offleash.data

/**
 * The header shape of a stream fetch: its `Range`, `User-Agent` and
 * `Accept-Encoding` values.
 */
data class StreamFetchShape(
    val range: String,
    val userAgent: String,
    val acceptEncoding: String,
)
