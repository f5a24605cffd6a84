package dev.calnonex.offleash.playback

/**
 * What the re-resolve ladder does with a freshly-resolved stream URL.
 */
enum class LadderAction {
    /** Continue playback with the fresh URL. */
    PROCEED,

    /** Resolve the stream again. */
    RE_RESOLVE,

    /** Ladder cap reached: hand the stream to the player regardless. */
    HAND_TO_PLAYER_ANYWAY,
}
