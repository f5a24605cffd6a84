package dev.calnonex.offleash.playback

enum class PlayerErrorRecoveryAction {
    /** HTTP 403: re-resolve the stream (at most once per track). */
    RE_RESOLVE_REFUSED,

    /** I/O player error within the retry budget: re-resolve the stream. */
    RE_RESOLVE_IO,

    /** Local-file playback error: fall back to the stream (once). */
    FALLBACK_TO_STREAM,

    /** I/O error past the retry budget with a next track: skip to it so the queue survives. */
    SKIP_TO_NEXT,

    /** Anything else, or a second local failure: surface the error. */
    SURFACE_ERROR,
}
