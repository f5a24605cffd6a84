package dev.calnonex.offleash.ui.search

import dev.calnonex.offleash.core.model.SearchResults

/** Mutually exclusive UI states for the search surface. */
sealed interface SearchUiState {
    /** Empty query / before the first search — neutral prompt. */
    data object Idle : SearchUiState

    /** A search is in flight. */
    data object Loading : SearchUiState

    /** A query returned (possibly empty) results. */
    data class Content(val results: SearchResults, val query: String) : SearchUiState

    /** A query failed; [message] is user-facing, never a raw exception string. */
    data class Error(val message: String) : SearchUiState
}
