/*
 * Shows a search screen where a text field and filter chips feed a debounced search into a
 * SearchViewModel, whose state flow decides what appears below them. The query and selected filter
 * are saved state. Each change restarts a 400 ms wait before vm.search runs, while the keyboard's
 * search action runs it at once. Results are drawn section by section in a lazy list, and track
 * taps are rewired to play the tracks of all sections as one queue. At the end of the list, either
 * a retry panel for a failed page or a loading trigger calls vm.loadMore to fetch further pages.
 */
package dev.calnonex.offleash.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.api.SearchFilters
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.ui.components.FeedActions
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.TrackFeedSectionBlock
import dev.calnonex.offleash.ui.components.rememberFeedActions
import dev.calnonex.offleash.ui.components.rememberTrackActions
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(
    container: AppContainer,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (decodedId: String, params: String?) -> Unit,
) {
    // viewModel returns the instance already held by the current owner, so the initializer and its
    // container.client argument are used only when no SearchViewModel exists yet.
    val vm: SearchViewModel = viewModel(
        factory = viewModelFactory { initializer { SearchViewModel(container.client) } },
    )
    val state by vm.state.collectAsState()
    // hasMore and loadMoreError are read only in the Content branch, where they choose the single
    // footer item.
    val hasMore by vm.hasMore.collectAsState()
    val loadMoreError by vm.loadMoreError.collectAsState()
    // Saved with the screen, so a rotation or a way back from a result keeps the query and filter.
    var query by rememberSaveable { mutableStateOf("") }
    var selected by rememberSaveable { mutableStateOf(SearchFilters.ALL) }
    val focus = LocalFocusManager.current

    // Debounce keystrokes and filter changes before querying.
    LaunchedEffect(query, selected) {
        // Each change to query or selected restarts this effect and cancels the pending delay.
        // Only a value left unchanged for 400 ms reaches vm.search. This includes the initial
        // empty query on first composition, and the saved query when the screen comes back.
        delay(400)
        vm.search(query, selected)
    }

    // Feed-level actions and track context-menu wiring.
    val trackActions = rememberTrackActions(container, onAlbumClick, onArtistClick)
    val feedActions = rememberFeedActions(container.queueController, container.localPlaylistStore, onAlbumClick, onArtistClick, onPlaylistClick, trackActions)

    // Chips come from the current results when the state is Content and lists at least one filter.
    // Otherwise SearchFilters.ALL_FILTERS is used, so chips still show while Idle, Loading or in
    // Error.
    val filters = (state as? SearchUiState.Content)?.results?.filters
        ?.takeIf { it.isNotEmpty() } ?: SearchFilters.ALL_FILTERS

    Column(Modifier.fillMaxSize()) {
        // Pressing Search calls vm.search at once and clears focus, but it does not cancel the
        // pending debounce, so the same query can reach vm.search twice.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search songs, albums, artists, playlists") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search(query, selected); focus.clearFocus() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        )

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is highlighted by comparing params rather than the object. A filter from a
            // new result set therefore stays selected if its params match.
            items(filters) { filter ->
                FilterChip(
                    selected = selected.params == filter.params,
                    onClick = { selected = filter },
                    label = { Text(filter.label) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Each SearchUiState maps to one view: a hint, a loading panel, an error panel whose retry
        // calls vm.retry, or the results.
        when (val s = state) {
            SearchUiState.Idle -> Text(
                "Search for songs, albums, artists and playlists.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(16.dp),
            )
            SearchUiState.Loading -> LoadingPanel()
            is SearchUiState.Error -> ErrorPanel(s.message, vm::retry)
            is SearchUiState.Content -> if (s.results.sections.isEmpty()) {
                Text(
                    "No results for \"${s.query}\".",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(16.dp),
                )
            } else {
                // Flatten the sections' tracks into one queue so a tap plays across all results.
                val allTracks = remember(s.results) {
                    // Example: sections [a, b] and [album, c] give [a, b, c]. Non-track items are
                    // dropped, and the list is rebuilt only when s.results changes.
                    s.results.sections.flatMap { it.items }.filterIsInstance<FeedItem.OfTrack>().map { it.track }
                }
                // Only onTrackClick differs from feedActions; every other action is passed through
                // unchanged. The object is rebuilt when feedActions or allTracks change.
                val searchFeedActions = remember(feedActions, allTracks) {
                    FeedActions(
                        onTrackClick = { sectionTracks, tapIndex ->
                            val target = sectionTracks.getOrNull(tapIndex)
                            val globalIndex = allTracks.indexOfFirst { it.videoId == target?.videoId }
                            if (allTracks.isNotEmpty() && globalIndex >= 0) {
                                container.queueController.playTracks(allTracks, globalIndex)
                            } else if (sectionTracks.isNotEmpty()) {
                                // Fallback when the tapped track is not in allTracks: play only
                                // the section. tapIndex is clamped into range, which is valid
                                // because the list is non-empty here.
                                container.queueController.playTracks(sectionTracks, tapIndex.coerceIn(sectionTracks.indices))
                            }
                        },
                        onAlbumClick = feedActions.onAlbumClick,
                        onArtistClick = feedActions.onArtistClick,
                        onPlaylistClick = feedActions.onPlaylistClick,
                        onPlayNext = feedActions.onPlayNext,
                        onAddToQueue = feedActions.onAddToQueue,
                        playlists = feedActions.playlists,
                        onAddToPlaylist = feedActions.onAddToPlaylist,
                        onCreatePlaylist = feedActions.onCreatePlaylist,
                        trackActions = feedActions.trackActions,
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    items(s.results.sections) { section ->
                        TrackFeedSectionBlock(section, searchFeedActions)
                    }
                    when {
                        loadMoreError != null -> item {
                            LoadMoreError(vm, loadMoreError)
                        }
                        hasMore -> item {
                            LoadMoreTrigger(vm)
                        }
                    }
                }
            }
        }
    }
}

/** Shown at the end of the results while more can load: reaching it loads the next page. */
@Composable
private fun LoadMoreTrigger(vm: SearchViewModel) {
    // The effect runs each time this item enters composition. The lazy list composes it when the
    // end of the list comes into view, and it stays composed without calling loadMore again.
    LaunchedEffect(Unit) { vm.loadMore() }
    LoadingPanel()
}

/** A failed next page: its [message] and Try again, which loads the same page again. */
@Composable
private fun LoadMoreError(vm: SearchViewModel, message: String?) {
    // A null message is shown as an empty string, and retry calls loadMore again.
    ErrorPanel(message.orEmpty(), vm::loadMore)
}
