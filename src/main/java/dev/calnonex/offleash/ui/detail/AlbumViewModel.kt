/*
 * Fetches one album page on the IO dispatcher and publishes Loading, then Content or Error,
 * through a state flow; each load call cancels the previous fetch before starting a new one.
 */
package dev.calnonex.offleash.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.AlbumPage
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Loads one album by its browse id. */
class AlbumViewModel(
    private val client: YoutubeiClient,
    private val browseId: String,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<AlbumPage>>(UiState.Loading)
    val state: StateFlow<UiState<AlbumPage>> = _state

    private var loadJob: Job? = null

    init {
        // Construction starts the first fetch, so the screen gets data without calling load
        // itself.
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val newState = try {
                UiState.Content(client.album(browseId))
            } catch (e: Exception) {
                // Rethrown so a cancelled job ends as cancelled instead of showing an error
                // message.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // A job cancelled after its fetch returned skips this write, so a stale result cannot
            // replace the Loading set by a newer call.
            if (isActive) _state.value = newState
        }
    }
}
