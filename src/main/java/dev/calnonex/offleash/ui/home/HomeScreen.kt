/*
 * Renders the home feed as a fixed pair of navigation buttons above a body chosen by the view
 * model's load state. HomeViewModel is built with the container's client, loaded when the screen
 * first composes, and its state and selectedChip flows are collected so that each new value
 * recomposes the screen. For loaded content, homeChromeState turns the returned chips into flags
 * that decide whether the greeting and chip rows appear, and then every feed section is drawn with
 * one shared set of feed actions. A chip tap is passed to onChipClick, and a chip is highlighted
 * when its label matches the selected chip's label.
 */
package dev.calnonex.offleash.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalTime

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.TrackFeedSectionBlock
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions
import dev.calnonex.offleash.ui.components.rememberTrackActions

@Composable
fun HomeScreen(
    container: AppContainer,
    onOpenCharts: () -> Unit,
    onOpenMoods: () -> Unit,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (browseId: String, params: String?) -> Unit,
) {
    // The factory lambda runs only when the current ViewModelStoreOwner holds no HomeViewModel, so
    // the client is captured once and the same instance and its state outlive recompositions.
    val viewModel: HomeViewModel = viewModel { HomeViewModel(container.client) }
    val state by viewModel.state.collectAsState()
    val chipState by viewModel.selectedChip.collectAsState()
    // Keyed on Unit, so load runs once each time HomeScreen enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    val trackActions = rememberTrackActions(
        container = container,
        onAlbumClick = onAlbumClick,
        onArtistClick = onArtistClick,
    )
    // The feed actions take trackActions as an input, so they must be built after it, and both are
    // rebuilt together.
    val feedActions = rememberFeedActions(
        queueController = container.queueController,
        localPlaylistStore = container.localPlaylistStore,
        onAlbumClick = onAlbumClick,
        onArtistClick = onArtistClick,
        onPlaylistClick = onPlaylistClick,
        trackActions = trackActions,
    )
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the row's width equally after the 12dp
            // gap.
            Button(onClick = onOpenCharts, modifier = Modifier.weight(1f)) { Text("Charts") }
            Button(onClick = onOpenMoods, modifier = Modifier.weight(1f)) { Text("Moods & Genres") }
        }
        // Copying state into a local lets the when branches smart-cast it, which the delegated
        // property would not allow. The error panel gets load as its retry action.
        when (val current = state) {
            is UiState.Loading -> LoadingPanel()
            is UiState.Error -> ErrorPanel(current.message, viewModel::load)
            is UiState.Content -> {
                // The greeting and chip flags come only from the chip list. Sections play no part
                // in them.
                val chromeState = homeChromeState(current.data.chips)

                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    if (chromeState.showGreeting) {
                        item { GreetingRow() }
                    }
                    if (chromeState.chips.isNotEmpty()) {
                        item {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 2.dp),
                            ) {
                                // Lazy keys must be unique within the row, so no two chips may
                                // share the same label and params once joined; a null params
                                // counts as empty text.
                                items(chromeState.chips, key = { it.label + it.params.orEmpty() }) { chip ->
                                    FilterChip(
                                        selected = chip.label == chipState?.label,
                                        onClick = { viewModel.onChipClick(chip) },
                                        enabled = true,
                                        label = { Text(chip.label) },
                                    )
                                }
                            }
                        }
                    }
                    // An empty section list adds a single placeholder line below any greeting or
                    // chips rather than leaving the list blank.
                    if (current.data.sections.isEmpty()) item { Text("No Home content returned") }
                    // The index is ignored and no key is given, so section items are tracked by
                    // position.
                    itemsIndexed(current.data.sections) { _, section ->
                        TrackFeedSectionBlock(
                            section = section,
                            actions = feedActions,
                        )
                    }
                }
            }
        }
    }
}

/** The greeting for the current hour of day, e.g. "Good morning". */
@Composable
private fun GreetingRow() {
    // The hour is read when this row composes and is not watched afterwards. The text changes only
    // when the row composes again, for example after the screen re-enters composition.
    Text(
        greetingForHour(LocalTime.now().hour),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
