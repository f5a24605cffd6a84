package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import dev.calnonex.offleash.AppContainer

/**
 * isLoading is kept as a State holder, so its value is not fixed when this builder is created.
 */
private class AlbumLazyListContent(
    private val page: dev.calnonex.offleash.core.model.AlbumPage,
    private val container: AppContainer,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val actions: dev.calnonex.offleash.ui.components.TrackActions,
    private val summary: dev.calnonex.offleash.core.model.AlbumSummary,
    private val meta: String,
    private val isLoading: State<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(p1: LazyListScope) =
        albumListContent(page, container, scope, actions, summary, meta, isLoading, p1)
}
