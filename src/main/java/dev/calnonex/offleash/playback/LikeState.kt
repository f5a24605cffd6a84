package dev.calnonex.offleash.playback

/**
 * Pure transitions of the like state machine, unit-testable off-device.
 */

/** The optimistic flip applied on a tap: flip the mark now and lock until the server answers. */
internal fun optimisticLikeToggle(state: LikeUiState): LikeUiState =
    state.copy(liked = !state.liked, pending = true)

/** The write succeeded server-side: the optimistic mark stands and unlocks. */
internal fun likeToggleSucceeded(state: LikeUiState): LikeUiState = state.copy(pending = false)

/** The write failed: if still pending, set the confirmed mark and unlock; otherwise leave the state as is. */
internal fun likeToggleRolledBack(state: LikeUiState, confirmedLiked: Boolean): LikeUiState =
    if (state.pending) state.copy(liked = confirmedLiked, pending = false) else state

/** The contentDescription: "Like" when the track is unliked, "Remove like" when it is liked. */
internal fun likeActionLabel(state: LikeUiState): String =
    if (state.liked) "Remove like" else "Like"
