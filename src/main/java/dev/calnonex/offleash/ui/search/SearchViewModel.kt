package dev.calnonex.offleash.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.SearchFilters
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.ContinuationTracker
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.SearchResults
import dev.calnonex.offleash.ui.ErrorMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel-scoped search. Exceptions are converted to a user-facing message + [SearchUiState.Error];
 * a failure surfaces no partial stale result for the failed query. Each query job is tracked
 * and cancelled before a new one starts, so a superseded query's late response can never overwrite a
 * newer state.
 */
class SearchViewModel(private val client: YoutubeiClient) : ViewModel() {

    private val _state = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val state: StateFlow<SearchUiState> = _state

    /** Last query/filter, retained for [retry]. */
    private var lastQuery = ""
    private var lastFilter: SearchFilter = SearchFilters.ALL
    private var searchJob: Job? = null

    /** Tracks the current continuation token. */
    private val continuationTracker = ContinuationTracker()
    private var loadingMore = false

    private val _hasMore = MutableStateFlow(false)
    /** Whether additional results can be loaded. */
    val hasMore: StateFlow<Boolean> = _hasMore
    private val _loadMoreError = MutableStateFlow<String?>(null)
    val loadMoreError: StateFlow<String?> = _loadMoreError

    /** Run a search for [query] under [filter]. A blank query returns to [SearchUiState.Idle]. */
    fun search(query: String, filter: SearchFilter) {
        val trimmed = query.trim()
        lastQuery = trimmed
        lastFilter = filter
        // The old job is cancelled before the tracker reset, so its late response cannot
        // repopulate the tracker.
        searchJob?.cancel()
        continuationTracker.reset()
        _hasMore.value = false
        _loadMoreError.value = null
        if (trimmed.isEmpty()) {
            _state.value = SearchUiState.Idle
            return
        }
        _state.value = SearchUiState.Loading
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            var results: SearchResults? = null
            val newState: SearchUiState = try {
                results = client.search(trimmed, filter)
                SearchUiState.Content(results, trimmed)
            } catch (error: Exception) {
                // Cancellation is rethrown so that a query superseded by a newer search never
                // shows up as an error state.
                if (error is CancellationException) throw error
                SearchUiState.Error(ErrorMessages.userMessage(error))
            }
            // Only publish if this job wasn't cancelled by a newer search. The check and the writes
            // run on the main thread, where search() runs, so no newer search can start between them.
            withContext(Dispatchers.Main) {
                if (isActive) {
                    // The tracker is seeded only after the isActive check, so a cancelled job cannot
                    // leave its token behind for a newer query.
                    if (results != null) continuationTracker.start(results.continuation)
                    _state.value = newState
                    _hasMore.value = continuationTracker.current != null
                }
            }
        }
    }

    /** Fetch and append the next page. Guards against duplicate concurrent calls. */
    @Suppress("ReturnCount")
    fun loadMore() {
        val token = continuationTracker.current ?: return
        if (loadingMore) return
        val current = _state.value as? SearchUiState.Content ?: return
        val currentResults = current.results ?: return
        loadingMore = true
        _loadMoreError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val page = client.searchContinuation(token)
                // Only advance + append when the tracker accepts the response's continuation.
                if (!continuationTracker.tryAdvance(token, page.continuation)) return@launch
                val newToken = continuationTracker.current
                if (isActive) {
                    val latest = _state.value as? SearchUiState.Content
                    val baseSearchResults = latest?.results
                    // The merge happens only if the shown results still end at the token that was
                    // fetched, so a page is dropped if a new search replaced the content
                    // meanwhile.
                    if (baseSearchResults != null && latest?.query != null
                        && baseSearchResults.continuation == token
                    ) {
                        // Pages append rather than replace. For example, two existing sections
                        // plus one page section give three, and the continuation moves to the
                        // newly accepted token.
                        val merged = baseSearchResults.copy(
                            sections = baseSearchResults.sections + page.sections,
                            continuation = newToken,
                        )
                        _state.value = SearchUiState.Content(merged, latest.query)
                    }
                    _hasMore.value = continuationTracker.current != null
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (isActive) _loadMoreError.value = ErrorMessages.userMessage(error)
            } finally {
                // This is cleared in finally, even on rejection, failure or cancellation;
                // otherwise every later loadMore would return early.
                loadingMore = false
            }
        }
    }

    /** Re-run the last query. No-op when there is nothing to retry. */
    fun retry() {
        // lastQuery is already trimmed, so a blank query is never retried.
        if (lastQuery.isNotEmpty()) search(lastQuery, lastFilter)
    }
}
