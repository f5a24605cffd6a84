package dev.calnonex.offleash.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.components.TrackActionsMenu
import dev.calnonex.offleash.ui.components.TrackRow
import dev.calnonex.offleash.ui.components.rememberTrackActions
import kotlinx.coroutines.launch

@Suppress("LongParameterList")
@Composable
fun QueueScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onPlay: (String) -> Unit = {},
    onAddToPlaylist: (String) -> Unit = {},
) {
    // Each emission recomposes the list, so both row content and the current-track marker follow
    // the controller.
    val queueState by container.queueController.queueState.collectAsState()
    val localPlaylists by container.localPlaylistStore.playlists.collectAsState()
    val scope = rememberCoroutineScope()
    val actions = rememberTrackActions(container, onPlay, onAddToPlaylist, onBack)
    // Safe-drawing insets keep the header and list clear of system bars and display cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
            }
            Text(
                text = "Queue",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // An empty queue shows a message instead of an empty LazyColumn.
        if (queueState.tracks.isEmpty()) {
            Text(
                text = "The queue is empty.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // menuOpen is remembered per lazy item, so it is dropped when a row scrolls out of
                // composition and the menu comes back closed.
                itemsIndexed(queueState.tracks) { _, track ->
                    var menuOpen by remember { mutableStateOf(false) }
                    // Highlighting compares the queue uid rather than a track id, so when the same
                    // song is queued twice only the entry that is actually playing is marked.
                    TrackRow(
                        image = track.imageUrls.firstOrNull(),
                        title = track.name,
                        subtitle = track.artistName,
                        isCurrent = queueState.currentUid == track.uid,
                        leading = {
                            IconButton(onClick = { menuOpen = true }) {
                                // The overflow button and its menu sit in the leading slot. A row
                                // opens at most its own menu, and the artist action is offered
                                // only when artistId is neither null nor empty.
                                Icon(
                                    Icons.Filled.MoreVert,
                                    contentDescription = "More",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            TrackActionsMenu(
                                expanded = menuOpen,
                                onDismiss = { menuOpen = false },
                                isLocal = track.isLocal,
                                isOffline = false,
                                curated = false,
                                hasArtist = !track.artistId.isNullOrEmpty(),
                                sharedLink = null,
                                offlineSize = "",
                                actions = actions,
                                onPlayNext = {
                                    scope.launch {
                                        // Runs in the screen's composition scope, so the call is
                                        // cancelled if the screen leaves composition before it
                                        // finishes.
                                        container.queueController.playNext(track)
                                    }
                                },
                                onAddToPlaylist = { id, trackId ->
                                    actions.addCurrentTrackToLocalPlaylist(id, trackId)
                                },
                                localPlaylists = localPlaylists,
                            )
                            Spacer(Modifier.width(8.dp))
                        },
                        onClick = {
                            scope.launch { container.queueController.jumpToTrack(track.uid) }
                        },
                    )
                }
            }
        }
    }
}
