/*
 * Fetches chart sections from the client on the IO dispatcher and publishes them as a UiState
 * through a read-only StateFlow that starts at Loading. Construction triggers one load, and each
 * later load call cancels the previous job before starting a new one, so only the newest fetch
 * writes a result.
 */
package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

/** Loads the chart sections shown by [ChartsScreen]. */
class ChartsViewModel(private val client: YoutubeiClient) : ViewModel() {
    private val _state = MutableStateFlow<UiState<List<Section>>>(UiState.Loading)
    val state: StateFlow<UiState<List<Section>>> = _state
    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // Retry goes through here too, so the error panel is replaced by the loading panel right
        // away.
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob =
            viewModelScope.launch(Dispatchers.IO) {
                val next: UiState<List<Section>> =
                    try {
                        UiState.Content(client.charts())
                    } catch (e: CancellationException) {
                        throw e // never swallow cooperative cancellation
                    } catch (e: Exception) {
                        // Any other failure becomes an Error state holding a user-facing message.
                        UiState.Error(ErrorMessages.userMessage(e))
                    }
                // A job cancelled after its fetch returned skips this write, so it cannot
                // overwrite the state of a newer load.
                if (isActive) _state.value = next
            }
    }
}
