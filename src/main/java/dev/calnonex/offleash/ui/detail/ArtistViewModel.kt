/*
 * Fetches one artist page on the IO dispatcher and exposes Loading, then Content or Error, as a
 * state flow; calling load again cancels the running fetch and starts over.
 */
package dev.calnonex.offleash.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.ArtistPage
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Loads one artist by its browse id. */
class ArtistViewModel(
    private val client: YoutubeiClient,
    private val browseId: String,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<ArtistPage>>(UiState.Loading)
    val state: StateFlow<UiState<ArtistPage>> = _state

    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // Set before cancelling, so a retry shows Loading at once even if the old job already
        // finished.
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val newState = try {
                UiState.Content(client.artist(browseId))
            } catch (e: Exception) {
                // Cancellation passes through; only real failures become an Error state.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // Checked after the fetch so a superseded job never overwrites the state of the load
            // that replaced it.
            if (isActive) _state.value = newState
        }
    }
}
