package dev.calnonex.offleash.ui.components

/** Render states of a data screen: loading, error or content. */
sealed interface UiState<out T> {
    /**
     * Loading and Error use Nothing, so through covariance they fit any UiState<T>.
     */
    data object Loading : UiState<Nothing>
    data class Error(val message: String) : UiState<Nothing>
    data class Content<T>(val data: T) : UiState<T>
}
