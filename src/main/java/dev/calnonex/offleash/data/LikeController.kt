package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.playback.LikeUiState
import dev.calnonex.offleash.playback.likeToggleSucceeded
import dev.calnonex.offleash.playback.optimisticLikeToggle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LikeController(
    private val preferences: AppPreferences,
    private val likedTrackStore: LikedTrackStore? = null,
    private val scope: CoroutineScope? = null,
) {
    /**
     * Starts with every locally liked id marked liked. Ids missing from the map fall back to
     * preferences in stateFor.
     */
    private val _states = MutableStateFlow(
        preferences.localLikedVideoIds().associateWith { LikeUiState(liked = true) },
    )
    val states: StateFlow<Map<String, LikeUiState>> = _states.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val intentLock = Any()

    fun stateFor(videoId: String): LikeUiState {
        _states.value[videoId]?.let { return it }
        return LikeUiState(liked = preferences.localLikedVideoIds().contains(videoId))
    }

    fun isLiked(videoId: String): Boolean = stateFor(videoId).liked

    fun clearError() {
        _error.value = null
    }

    fun toggle(track: Track) {
        // Read and write under the lock so two quick toggles of one track each see the other's
        // result.
        val optimisticState = synchronized(intentLock) {
            val nextState = optimisticLikeToggle(stateFor(track.videoId))
            val succeeded = likeToggleSucceeded(nextState)
            _states.value = _states.value + (track.videoId to succeeded)
            succeeded
        }
        // Re-reads the map under the lock, so it writes the latest state even if another toggle
        // landed meanwhile.
        persistLikeState()
        val store = likedTrackStore
        val currentScope = scope
        // Without both a store and a scope, only the id is persisted and no track details are
        // recorded.
        if (store != null && currentScope != null) {
            currentScope.launch {
                if (optimisticState.liked) {
                    store.recordLiked(track)
                } else {
                    store.removeLiked(track.videoId)
                }
            }
        }
    }

    fun rememberLikedTrack(track: Track) {
        // Does nothing unless the track is already liked locally.
        if (!preferences.localLikedVideoIds().contains(track.videoId)) return
        val store = likedTrackStore ?: return
        val currentScope = scope ?: return
        currentScope.launch {
            store.recordLiked(track)
        }
    }

    private fun persistLikeState() {
        // Read and written under one lock, so an older snapshot can never be written after a newer one.
        synchronized(intentLock) {
            val ids = _states.value.filterValues { it.liked }.keys
            // Only liked ids are written; unliked entries are dropped, and the second set is always
            // empty.
            preferences.setLikedState(ids, emptySet())
        }
    }
}
