/*
 * Shows two screens for browsing moods and genres: a two-column grid of categories, and a list of
 * playlist sections for one chosen category. Each screen gets a view model built from the
 * container's client and renders whatever UiState that view model's state currently holds, with
 * the same Loading and Error handling. Clicks do not navigate here; they go up through the
 * callback parameters, so the caller decides where a category, album, artist or playlist leads.
 * The playlist screen receives the category's title and params as plain strings and rebuilds the
 * category from them.
 */
package dev.calnonex.offleash.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.SectionRow
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions
import dev.calnonex.offleash.ui.components.rememberTrackActions

@Composable
fun MoodsScreen(onCategoryClick: (MoodCategory) -> Unit, container: AppContainer) {
    // No key is given, so one view model exists per owner; the factory runs only when none exists
    // yet, and later recompositions reuse the same instance.
    val vm: MoodsViewModel = viewModel(factory = viewModelFactory { initializer { MoodsViewModel(container.client) } })
    // Reading the value here recomposes the screen on each new emission, and the Error branch
    // hands vm::load to the panel as its retry action.
    when (val state = vm.state.collectAsState().value) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(state.message, vm::load)
        is UiState.Content -> {
            val categories = state.data
            // An empty list shows a message instead of a blank grid, and the return ends this
            // composable for the current composition only.
            if (categories.isEmpty()) {
                Text(
                    text = "No moods or genres to show right now.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                return
            }
            // With two fixed columns, five categories fill three rows, and the last row holds a
            // single card.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(categories) { category ->
                    Card(
                        onClick = { onCategoryClick(category) },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        Text(
                            text = category.title,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MoodPlaylistsScreen(
    container: AppContainer,
    params: String,
    title: String,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String?) -> Unit,
) {
    // The view model receives this category only when its factory first runs, so a later title
    // change with the same params keeps the existing instance and its original category.
    val category = MoodCategory(title = title, params = params)
    // Keyed by params so each category gets its own view model.
    val vm: MoodPlaylistsViewModel = viewModel(
        key = params,
        factory = viewModelFactory { initializer { MoodPlaylistsViewModel(container.client, category) } },
    )
    // One actions object is built here and handed to every section row below.
    val actions = rememberFeedActions(
        container.queueController,
        container.localPlaylistStore,
        onAlbumClick,
        onArtistClick,
        onPlaylistClick,
        rememberTrackActions(container, onAlbumClick, onArtistClick),
    )
    when (val state = vm.state.collectAsState().value) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(state.message, vm::load)
        is UiState.Content -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The title header is the first lazy item, so it scrolls away together with the
            // sections.
            item { Text(text = title, modifier = Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall) }
            if (state.data.isEmpty()) item { }
            // Each section is followed by a 16 dp spacer inside the same lazy item.
            items(state.data) { section -> SectionRow(section, actions); Spacer(Modifier.height(16.dp)) }
        }
    }
}
