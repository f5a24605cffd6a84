package dev.calnonex.offleash.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.ContinuationTracker
import dev.calnonex.offleash.core.model.PlaylistPage
import dev.calnonex.offleash.core.model.newTracksOnly
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaylistViewModel(
    private val client: YoutubeiClient,
    private val browseId: String,
    private val params: String?,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<PlaylistPage>>(UiState.Loading)
    val state: StateFlow<UiState<PlaylistPage>> = _state

    // `hasMore` mirrors the tracker's current cursor (null = end of list).
    private val continuationTracker = ContinuationTracker()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore

    // Failure of the most recent next-page load. Kept separate from `state` so the
    // already-loaded tracks stay on screen instead of discarding the user's list.
    private val _loadMoreError = MutableStateFlow<String?>(null)
    val loadMoreError: StateFlow<String?> = _loadMoreError

    private var loadingMore = false
    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        _hasMore.value = false
        _loadMoreError.value = null
        continuationTracker.reset()
        // Cancelling makes the superseded job fail its `isActive` check, so its late result never
        // overwrites the new load.
        loadJob?.cancel()
        // A next-page request of the old list is cancelled too, so its failure never reaches the
        // fresh list and paging is free again at once.
        loadMoreJob?.cancel()
        loadingMore = false
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // Build the result without publishing it…
            var fetched: PlaylistPage? = null
            val result: UiState<PlaylistPage> = try {
                fetched = client.playlist(browseId, params, null)
                UiState.Content(fetched)
            } catch (e: CancellationException) {
                throw e // never convert cancellation into a UI Error
            } catch (e: Exception) {
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // …then publish only if this load wasn't superseded mid-flight by a reload.
            if (!isActive) return@launch
            // The tracker is started only after a successful fetch. After an error it stays reset,
            // so `hasMore` reads false and `loadMore()` returns early.
            fetched?.let { continuationTracker.start(it.continuation) }
            _state.value = result
            _hasMore.value = continuationTracker.current != null
        }
    }

    /** Loads the failed next page again: the cursor only moves on success, so it is the same page. */
    fun retryLoadMore() = loadMore()

    fun loadMore() {
        val token = continuationTracker.current ?: return
        // `loadingMore` keeps a second call from sending the same token while one request is in
        // flight.
        if (loadingMore || _state.value !is UiState.Content) return
        if ((_state.value as UiState.Content).data == null) return
        loadingMore = true
        _loadMoreError.value = null
        loadMoreJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val next = client.playlistContinuation(token, null)
                // tryAdvance() returns false for a stale response (token we already moved past).
                if (!continuationTracker.tryAdvance(token, next.continuation)) return@launch
                // Read after `tryAdvance`, so this is the cursor for the page after `next`.
                val current = continuationTracker.current
                // Re-check isActive after the network call, before publishing: load()
                // may have cancelled us while the response was in flight. The token
                // guard drops a stale-list response; the isActive check drops a cancelled
                // one. The tracker already advanced, so a dropped page isn't refetched.
                if (!isActive) return@launch
                val fresh = _state.value
                // Append only while the shown page still carries the cursor this request used.
                // Otherwise the list was reloaded or already advanced, and these tracks belong
                // elsewhere. Writing `current` as the new continuation lets the next call's token
                // match again.
                if (fresh is UiState.Content && fresh.data != null &&
                    fresh.data.continuation == token
                ) {
                    val latest = fresh.data
                    _state.value = UiState.Content(
                        latest.copy(
                            tracks = latest.tracks + newTracksOnly(latest.tracks, next.tracks),
                            continuation = current,
                        )
                    )
                }
                // Updated even when the page wasn't appended, because the tracker has already
                // moved.
                _hasMore.value = continuationTracker.current != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Surface a next-page failure on the footer, not as a page error (the
                // user's loaded list stays put).
                if (isActive) _loadMoreError.value = ErrorMessages.userMessage(e)
            } finally {
                // Cleared on every exit of a live job, including the stale return, so paging can't
                // stay blocked. A job cancelled by load() leaves it alone: load() cleared it, and a
                // newer request may hold it now.
                if (isActive) loadingMore = false
            }
        }
    }
}
