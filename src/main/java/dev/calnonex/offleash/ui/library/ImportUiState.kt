package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.data.SpotifyImporter

/** Phases of a Spotify import. */
internal sealed interface ImportUiState {
    /** Initial state, before an import starts. */
    data object Entry : ImportUiState

    /** Importing; [done] of [total]. */
    data class Working(val done: Int, val total: Int) : ImportUiState

    /** Finished with a report to surface. */
    data class Done(val report: SpotifyImporter.Report) : ImportUiState

    /** The import failed with [message]. */
    data class Failed(val message: String) : ImportUiState
}
