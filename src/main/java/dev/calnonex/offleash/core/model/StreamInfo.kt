package dev.calnonex.offleash.core.model

/**
 * One playable audio stream: its direct [url] and what the player response
 * said of it.
 */
data class StreamInfo(
    val url: String,
    val mimeType: String,
    val bitrate: Int,
    val contentLength: Long?,
    val approxDurationMs: Long?,
)
