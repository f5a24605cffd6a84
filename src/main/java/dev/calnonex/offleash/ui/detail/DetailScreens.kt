/*
 * Renders the album, artist and playlist detail screens in Compose. Each screen gets a view model
 * keyed by its browse id, built through a factory from the container's client. It collects the
 * view model's UiState and shows a loading panel, an error panel whose retry calls load, or a lazy
 * list. Album and playlist screens share the header with Play and Shuffle and the track-row
 * builder: row taps go to the queue controller, and playlist additions go to the local playlist
 * store through a composition-bound coroutine scope. The playlist screen also adds a paging footer
 * driven by its hasMore and loadMoreError flows.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.components.ArtworkImage
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.TrackFeedSectionBlock
import dev.calnonex.offleash.ui.components.TrackActions
import dev.calnonex.offleash.ui.components.TrackRow
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions
import dev.calnonex.offleash.ui.components.rememberTrackActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Centered header with 200dp artwork, title, an optional subtitle and meta line, and Play and
 * Shuffle buttons. Both buttons read the same playEnabled flag, so callers enable or disable them
 * together; album and playlist screens pass false when there are no tracks.
 */
@Composable
internal fun DetailHeader(
    title: String,
    subtitle: String,
    meta: String?,
    artwork: String?,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    playEnabled: Boolean = true,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ArtworkImage(artwork, null, Modifier.size(200.dp))
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface)
        // Only an empty subtitle hides this row; a subtitle of spaces still renders with its
        // spacer, whereas meta below is skipped when null or blank.
        if (subtitle.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (!meta.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(meta, style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onPlay, enabled = playEnabled) { Text("Play") }
            OutlinedButton(onClick = onShuffle, enabled = playEnabled) { Text("Shuffle") }
        }
    }
}

/**
 * Starts playback at index 0 of the given list; an empty list does nothing, so the queue
 * controller is never asked to play nothing.
 */
internal fun playAll(container: AppContainer, tracks: List<Track>) {
    if (tracks.isNotEmpty()) container.queueController.playTracks(tracks, 0)
}

/**
 * Shuffle mode is set before the tracks are handed over, so playTracks runs with shuffle already
 * enabled; an empty list returns before either call.
 */
internal fun shuffleAll(container: AppContainer, tracks: List<Track>) {
    if (tracks.isEmpty()) return
    container.queueController.setShuffle(true)
    container.queueController.playTracks(tracks, 0)
}

/**
 * Album detail: loads the album through AlbumViewModel and lists its tracks under a DetailHeader.
 */
@Composable
fun AlbumScreen(
    container: AppContainer,
    browseId: String,
    onAlbumClick: (String) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
) {
    // Keying by browseId gives each album its own view model instance in the current store owner;
    // the factory only runs when no instance exists for that key yet.
    val vm: AlbumViewModel = viewModel(
        key = browseId,
        factory = viewModelFactory { initializer { AlbumViewModel(container.client, browseId) } },
    )
    when (val s = vm.state.collectAsState().value) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, vm::load)
        is UiState.Content -> {
            val data = s.data
            val album = data.album
            // Blank artist or year values become null so listOfNotNull drops them; with artist
            // "Nova" and a blank year the subtitle is just "Nova", and with both missing it is "",
            // which DetailHeader hides.
            val artist = album.artist?.takeIf { it.isNotBlank() }
            val year = album.year?.takeIf { it.isNotBlank() }
            val sub = listOfNotNull(artist, year).joinToString(" • ")
            // Collected only while content is shown; the list feeds each row's add-to-playlist
            // choices.
            val playlists by container.localPlaylistStore.playlists.collectAsState()
            // Store writes launched from rows run in this scope, which is cancelled when the
            // screen leaves composition.
            val scope = rememberCoroutineScope()
            val actions = rememberTrackActions(container, onAlbumClick, onArtistClick)
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    DetailHeader(
                        title = album.title,
                        subtitle = sub,
                        meta = "${data.tracks.size} tracks",
                        artwork = album.thumbnailUrl,
                        onPlay = { playAll(container, data.tracks) },
                        onShuffle = { shuffleAll(container, data.tracks) },
                        playEnabled = data.tracks.isNotEmpty(),
                    )
                }
                // The empty-state message sits between the header and the rows; trackItems then
                // adds zero rows, so the page is header plus message.
                if (data.tracks.isEmpty()) {
                    item {
                        Text(
                            "This album has no tracks",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        )
                    }
                }
                trackItems(data.tracks, container, playlists, scope, actions)
            }
        }
    }
}

/**
 * Adds one TrackRow per track. A row tap hands the whole list and that row's index to playTracks,
 * so tapping the third row calls playTracks(tracks, 2). Queue and playlist actions act on the
 * single track passed back by the row.
 */
private fun LazyListScope.trackItems(
    tracks: List<Track>,
    container: AppContainer,
    playlists: List<LocalPlaylist>,
    scope: CoroutineScope,
    actions: TrackActions
) {
    itemsIndexed(tracks) { index, track ->
        TrackRow(
            track = track,
            onClick = { container.queueController.playTracks(tracks, index) },
            onAddToQueue = { container.queueController.addToQueue(it) },
            onPlayNext = { container.queueController.playNext(it) },
            playlists = playlists,
            onAddToPlaylist = { playlist, item ->
                scope.launch { container.localPlaylistStore.addTrack(playlist.id, item) }
            },
            trackActions = actions,
            onCreatePlaylistAndAdd = { name, item ->
                scope.launch {
                    // Creation and addition run in order inside one coroutine, so addTrack gets
                    // the new playlist's id; if createPlaylist throws, the add is never reached.
                    val created = container.localPlaylistStore.createPlaylist(name)
                    container.localPlaylistStore.addTrack(created.id, item)
                }
            },
        )
    }
}

/**
 * Artist detail: shows artwork and name, then one TrackFeedSectionBlock per section from
 * ArtistViewModel.
 */
@Composable
fun ArtistScreen(
    container: AppContainer,
    browseId: String,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String?) -> Unit,
) {
    val vm: ArtistViewModel = viewModel(
        key = browseId,
        factory = viewModelFactory { initializer { ArtistViewModel(container.client, browseId) } },
    )
    val state by vm.state.collectAsState()
    // Built before the when, so the feed actions are remembered in every state, including loading
    // and error. Track actions are remembered inline with the same album and artist callbacks.
    val actions = rememberFeedActions(
        container.queueController,
        container.localPlaylistStore,
        onAlbumClick,
        onArtistClick,
        onPlaylistClick,
        rememberTrackActions(container, onAlbumClick, onArtistClick),
    )
    when (val s = state) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, vm::load)
        is UiState.Content -> {
            val data = s.data
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    // A plain header without Play or Shuffle, because artist data is shown as
                    // sections, not a single track list.
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        ArtworkImage(data.thumbnailUrl, null, Modifier.size(200.dp))
                        Spacer(Modifier.height(16.dp))
                        Text(data.name, style = MaterialTheme.typography.headlineSmall,
                            textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                // The empty message is added alongside the items call; with no sections, items
                // adds nothing, so only the message shows.
                if (data.sections.isEmpty()) {
                    item {
                        Text(
                            "This artist page has no sections",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        )
                    }
                }
                items(data.sections) { section -> TrackFeedSectionBlock(section, actions) }
            }
        }
    }
}

/**
 * Playlist detail: header, track rows and a paging footer, with tracks loaded through
 * PlaylistViewModel.
 */
@Composable
fun PlaylistScreen(
    container: AppContainer,
    browseId: String,
    params: String?,
    onAlbumClick: (String) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
) {
    // The key joins browseId and params, so the same playlist opened with different params gets a
    // separate view model; with browseId "PL1", params "x" gives "PL1x", and null params give
    // "PL1", the same key as empty params.
    val vm: PlaylistViewModel = viewModel(
        key = browseId + (params ?: ""),
        factory = viewModelFactory {
            initializer { PlaylistViewModel(container.client, browseId, params) }
        },
    )
    val state by vm.state.collectAsState()
    // Collected outside the when so the footer flags are read in every state, though only the
    // Content branch uses them.
    val hasMore by vm.hasMore.collectAsState()
    val loadMoreError by vm.loadMoreError.collectAsState()
    when (val s = state) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, vm::load)
        is UiState.Content -> {
            val data = s.data
            val author = data.author?.takeIf { it.isNotBlank() }
            // The author is optional but the count is always present, so with author "K" and 12
            // loaded tracks the subtitle is "K • 12 tracks", and with no author it is "12 tracks".
            // The count is the size of the tracks in the current content.
            val sub = listOfNotNull(author, "${data.tracks.size} tracks").joinToString(" • ")
            val playlists by container.localPlaylistStore.playlists.collectAsState()
            val scope = rememberCoroutineScope()
            val actions = rememberTrackActions(container, onAlbumClick, onArtistClick)
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    DetailHeader(
                        title = data.title,
                        subtitle = sub,
                        meta = null,
                        artwork = data.thumbnailUrl,
                        onPlay = { playAll(container, data.tracks) },
                        onShuffle = { shuffleAll(container, data.tracks) },
                        playEnabled = data.tracks.isNotEmpty(),
                    )
                }
                if (data.tracks.isEmpty()) {
                    item {
                        Text(
                            "This playlist has no tracks",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        )
                    }
                }
                trackItems(data.tracks, container, playlists, scope, actions)
                // The error footer takes priority over the Load more button, so while an error is
                // set the button is hidden even when hasMore is true.
                if (loadMoreError != null) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // loadMoreError is a delegated property, so Kotlin cannot smart-cast
                            // it after the null check; orEmpty supplies a non-null String.
                            Text(loadMoreError.orEmpty(), color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center)
                            // Retry calls retryLoadMore, a separate entry point from loadMore, to
                            // clear the footer error and try again.
                            OutlinedButton(onClick = vm::retryLoadMore) { Text("Couldn't load more — retry") }
                        }
                    }
                } else if (hasMore) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            // Shown only while hasMore is true and no load-more error is set; each
                            // tap calls loadMore on the view model.
                            Button(onClick = vm::loadMore) { Text("Load more") }
                        }
                    }
                }
            }
        }
    }
}
