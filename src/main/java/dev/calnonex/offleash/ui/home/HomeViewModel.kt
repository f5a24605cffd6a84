package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.HomeFeed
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
 * Home feed with a chip filter ([onChipClick]). Same Loading→Content/Error
 * shape as the other list ViewModels. Only the active request's result is
 * published — an earlier in-flight request is cancelled when a new one starts
 * and can't publish stale results after. If the backend doesn't return chips
 * for a filtered response, the previously-loaded chip row is retained so it
 * doesn't disappear from the UI.
 */
class HomeViewModel(private val client: YoutubeiClient) : ViewModel() {

    private val _state = MutableStateFlow<UiState<HomeFeed>>(UiState.Loading)
    val state: StateFlow<UiState<HomeFeed>> = _state

    private val _selectedChip = MutableStateFlow<HomeChip?>(null)
    val selectedChip: StateFlow<HomeChip?> = _selectedChip

    private var loadJob: Job? = null

    /** The initial (unfiltered) home feed. */
    fun load() = loadFeed(chip = null, carryChips = false)

    /** Re-loads the feed with [chip] applied; tapping the active chip clears it. */
    fun onChipClick(chip: HomeChip) {
        // Equality decides the toggle: tapping the selected chip again clears the filter.
        val toggled = if (_selectedChip.value == chip) null else chip
        loadFeed(toggled)
    }

    /**
     * Only load() passes false, so a fresh load never reuses an old chip row.
     */
    private fun loadFeed(chip: HomeChip?, carryChips: Boolean = true) {
        // Keep the current chip row to fall back on if the new response has none.
        val fallbackChips = if (carryChips) {
            (_state.value as? UiState.Content)?.data?.chips
        } else {
            null
        }
        _selectedChip.value = chip
        _state.value = UiState.Loading
        // Cancel first so an older, slower request can't replace this one's result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                var feed = client.homeFeed(null, chip)
                // The fallback applies only when the new row is empty and earlier Content had
                // chips.
                if (feed.chips.isEmpty() && !fallbackChips.isNullOrEmpty()) {
                    feed = feed.copy(chips = fallbackChips)
                }
                UiState.Content(feed)
            } catch (e: Exception) {
                // Rethrown so a cancelled load isn't shown as an error.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // A job cancelled after its request finished drops the result instead of publishing
            // it.
            if (isActive) _state.value = next
        }
    }
}
