/*
 * Loads the playlist sections for one mood category on an IO coroutine as soon as the ViewModel is
 * created, and publishes them as Loading, then Content or Error. Calling load again resets to
 * Loading and cancels the earlier request, so only the newest result lands.
 */
package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The [Section] rows of a mood category's playlists page. */
class MoodPlaylistsViewModel(
    private val client: YoutubeiClient,
    private val category: MoodCategory,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<Section>>>(UiState.Loading)
    val state: StateFlow<UiState<List<Section>>> = _state

    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                UiState.Content(client.moodPlaylists(category))
            } catch (e: Exception) {
                // Cancellation is rethrown rather than shown as an Error, so a superseded or
                // cleared request ends silently.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // A request cancelled after its call returned skips publishing, leaving the newer
            // request's state in place.
            if (isActive) _state.value = next
        }
    }
}
