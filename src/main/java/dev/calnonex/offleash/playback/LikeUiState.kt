package dev.calnonex.offleash.playback

/**
 * The like UI model for the current track: [liked] is whether the track is liked, [pending] whether
 * a like write is still awaiting the server.
 */
data class LikeUiState(val liked: Boolean = false, val pending: Boolean = false)
