package dev.calnonex.offleash.ui.player

import dev.calnonex.offleash.core.model.LyricsLine

/** Everything the lyrics card can be showing for the current track. */
internal sealed interface LyricsUiState {
    /**
     * Loading carries nothing; Found and Unavailable are the states with content to show.
     */
    data object Loading : LyricsUiState

    data class Found(
        val lines: List<LyricsLine>,
        val source: String,
        val synced: Boolean,
    ) : LyricsUiState

    data class Unavailable(val reason: String) : LyricsUiState
}
