/*
 * Shows the Charts tab by collecting the view model's state and switching among a loading panel,
 * an error panel with retry, and a scrolling list of chart sections. Feed actions are built from
 * the container's queue controller, local playlist store, the navigation callbacks and the track
 * actions, and the same action set is passed to every SectionRow.
 */
package dev.calnonex.offleash.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.SectionRow
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions
import dev.calnonex.offleash.ui.components.rememberTrackActions

/**
 * The Charts tab: a list of chart sections, each rendered with [SectionRow] and wired
 * through [rememberFeedActions].
 */
@Composable
fun ChartsScreen(
    container: AppContainer,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (browseId: String, params: String?) -> Unit,
) {
    // viewModel returns the existing instance for this owner across recompositions, so the
    // factory, and the load started in the view model's init, run only when no instance exists
    // yet.
    val model: ChartsViewModel =
        viewModel(factory = viewModelFactory { initializer { ChartsViewModel(container.client) } })
    // Each new value emitted by the flow triggers a recomposition that re-runs the when below.
    val state by model.state.collectAsState()
    val actions =
        rememberFeedActions(
            queueController = container.queueController,
            localPlaylistStore = container.localPlaylistStore,
            onAlbumClick = onAlbumClick,
            onArtistClick = onArtistClick,
            onPlaylistClick = onPlaylistClick,
            trackActions = rememberTrackActions(container, onAlbumClick = onAlbumClick, onArtistClick = onArtistClick),
        )
    // Binding the delegated state to s lets the Error and Content branches smart-cast and read
    // message and data.
    when (val s = state) {
        UiState.Loading -> LoadingPanel()

        is UiState.Error -> ErrorPanel(message = s.message, onRetry = model::load)

        is UiState.Content -> {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // With an empty list, items adds no rows, so this single message row keeps the
                // screen from appearing blank.
                if (s.data.isEmpty()) {
                    item { Text("No charts available.", modifier = Modifier.padding(16.dp)) }
                }
                items(s.data) { section ->
                    SectionRow(section, actions)
                    // The spacer follows every section, including the last one.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
