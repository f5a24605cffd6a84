/*
 * Fetches the moods and genres category list on an IO coroutine when constructed, and exposes it
 * as Loading, then Content or a user-facing Error message. Each load call resets to Loading and
 * cancels any in-flight fetch, so a retry replaces the earlier request instead of racing it.
 */
package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The moods & genres categories as an error-carrying [UiState], sharing the
 * Loading→Content/Error shape of the other list ViewModels.
 */
class MoodsViewModel(private val client: YoutubeiClient) : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<MoodCategory>>>(UiState.Loading)
    val state: StateFlow<UiState<List<MoodCategory>>> = _state

    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        // Cancelling before relaunching keeps loadJob pointing only at the newest fetch.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                UiState.Content(client.moods())
            } catch (e: Exception) {
                // Only non-cancellation failures become an Error state; cancellation must keep
                // propagating.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // Stops a fetch cancelled after returning from overwriting the newer state.
            if (isActive) _state.value = next
        }
    }
}
