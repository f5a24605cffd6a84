/*
 * Renders the library as one scrolling list fed by the container's stores: local playlists, liked
 * songs, download records and recently played tracks, each section with a header and an
 * empty-state line. Creating, renaming and deleting playlists, and clearing all downloads, go
 * through dialogs whose visibility is screen-level state. Rows and headers only set that state,
 * and confirming a playlist dialog launches the store call in the screen's coroutine scope. A
 * launched effect queues liked songs for download while the auto-download preference is on. A
 * second screen shows one stored playlist, looked up by id in the same playlist flow, and shows a
 * message when no playlist has that id.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.data.DownloadRecord
import dev.calnonex.offleash.data.DownloadState
import dev.calnonex.offleash.data.downloadProgressPercent
import dev.calnonex.offleash.data.formatDownloadBytes
import dev.calnonex.offleash.ui.components.TrackRow
import dev.calnonex.offleash.ui.components.rememberTrackActions
import kotlinx.coroutines.launch

/**
 * Every callback except onPlaylistClick defaults to a no-op, so a caller may omit it and the
 * matching tap then does nothing.
 */
@Composable
fun LibraryScreen(
    container: AppContainer,
    onPlaylistClick: (String) -> Unit,
    onArtistClick: (String) -> Unit = {},
    onAlbumClick: (String) -> Unit = {},
    onDownloadsClick: () -> Unit = {},
    onImportFromSpotify: () -> Unit = {},
) {
    // One trackActions value is shared by the liked-song rows and the recently played rows, so
    // both route to the artist and album callbacks given to this screen.
    val trackActions = rememberTrackActions(
        container = container,
        onArtistClick = onArtistClick,
        onAlbumClick = onAlbumClick,
    )
    // Several State holders are kept alongside their delegated values because the row helpers
    // below receive the holder rather than a copy of the list.
    val localPlaylistsState = container.localPlaylistStore.playlists
        .collectAsState()
    val localPlaylists by localPlaylistsState
    val recentsState = container.recentsStore.recents().collectAsState()
    val recents by recentsState
    val downloadRecordsState = container.downloadManager.records.collectAsState()
    val downloadRecords by downloadRecordsState
    // The preference value is only used as a key and a guard of the effect below.
    val autoDownloadLiked by container.appPreferences.autoDownloadLikedFlow
        .collectAsState()
    val likedTracksState = container.likedTrackStore.tracks.collectAsState()
    val likedTracks by likedTracksState
    val scope = rememberCoroutineScope()

    // Keeps liked songs pre-downloaded for offline playback whenever the
    // library opens, the liked set changes, or auto-download-liked is toggled on.
    LaunchedEffect(likedTracks, autoDownloadLiked) {
        // Both checks must pass: with the preference off, liking songs queues nothing here, and an
        // empty liked list skips the call entirely.
        if (autoDownloadLiked && likedTracks.isNotEmpty()) {
            // The whole liked list is passed on every rerun; which of these tracks are actually
            // queued is decided inside the download manager.
            container.downloadManager.enqueueMissing(likedTracks)
        }
    }

    // The dialog state lives on the screen; rows only request a rename or delete.
    val showCreate = remember { mutableStateOf(false) }
    var showCreatePlaylistDialog by showCreate
    // A non-null target both opens the rename dialog and names the playlist it acts on; setting it
    // back to null closes the dialog.
    var renameTarget by remember { mutableStateOf<LocalPlaylist?>(null) }
    // Works like renameTarget, but opens the delete confirmation.
    var deleteTarget by remember { mutableStateOf<LocalPlaylist?>(null) }

    // Passed as a holder to DownloadsHeader so that it can open the clear-all confirmation drawn
    // at the end of this function.
    val showClearDownloads = remember { mutableStateOf(false) }
    var showClearDownloadsConfirm by showClearDownloads
    // Tapping a downloaded row plays the downloaded set from that row.
    val doneTracks = downloadRecords.filter { it.state == DownloadState.DONE }.map { it.track }

    // The sections appear in this order: playlists, import card, downloads link, liked songs,
    // downloads, recently played and a trailing spacer. Each empty-state item is added in addition
    // to the items call, which adds no rows for an empty list.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { PlaylistsHeaderItem(showCreate = showCreate) }
        item { HorizontalDivider() }
        if (localPlaylists.isEmpty()) {
            item {
                Text(
                    text = "No playlists yet",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Rows are keyed by playlist id so that each row keeps its identity as playlists are added
        // or removed. LazyColumn rejects duplicate keys, so this relies on ids being unique.
        items(localPlaylists, key = { it.id }) { item ->
            PlaylistSummaryRow(
                playlist = item,
                onClick = { onPlaylistClick(item.id) },
                onRequestRename = { renameTarget = it },
                onRequestDelete = { deleteTarget = it },
            )
        }

        // The card's only input is the import callback, which defaults to a no-op.
        item { ImportCardItem(onImportClick = onImportFromSpotify) }

        item { DownloadsFooter(onDownloadsClick = onDownloadsClick) }

        item {
            Text(
                text = "Liked songs",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The "Liked songs" title stays even when the list is empty; only this hint line is
        // conditional.
        if (likedTracks.isEmpty()) {
            item {
                Text(
                    text = "Songs you like will show up here.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Like, download and share are in the row's track menu.
        itemsIndexed(likedTracks) { index, track ->
            TrackRow(
                track = track,
                onClick = PlayTrackAction(container, index, likedTracksState),
                onPlayNext = PlayNextAction(container),
                onAddToQueue = AddToQueueAction(container),
                playlists = localPlaylists,
                onAddToPlaylist = PlaylistPickedAction(scope, container),
                trackActions = trackActions,
                onCreatePlaylistAndAdd = NewPlaylistAction(scope, container),
            )
        }

        // The header object is built from the container, the download records holder and the
        // clear-all flag holder, then invoked with this item scope as its receiver.
        item { with(DownloadsHeader(container, downloadRecordsState, showClearDownloads)) { invoke() } }
        if (downloadRecords.isEmpty()) {
            item {
                Text(
                    text = "Songs you download show up here for offline playback.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Keyed by videoId, so the list holds at most one record per videoId. The file length is
        // read from the download manager each time a row composes, and the status line prefers it
        // to the record's own byte count.
        items(downloadRecords, key = { it.videoId }) { record ->
            DownloadRow(
                record = record,
                fileLength = container.downloadManager.fileLength(record),
                onPlay = PlayDownloadedTrack(doneTracks, container, record),
                onRetry = EnqueueDownload(container, record),
                onDelete = DeleteDownload(container, record),
            )
        }

        // The header is drawn even when there are no recents, with the hint below it.
        item { RecentHeader() }
        if (recents.isEmpty()) {
            item {
                Text(
                    text = "Tracks you play show up here.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Recents rows have no key, so they are identified by position; each row's content is
        // built from the full list and its holder, then called with the item scope and the index.
        itemsIndexed(recents) { index, _ ->
            LibraryItemContent(recents, container, recentsState, scope, trackActions, localPlaylistsState)(this, index)
        }

        // Leaves a small gap after the last section.
        item { Spacer(Modifier.height(8.dp)) }
    }

    // The flag is cleared before the store call is launched, so the dialog closes at once while
    // the playlist is created in the background. The blank check repeats the dialog's own guard,
    // and a blank name just closes the dialog.
    if (showCreatePlaylistDialog) {
        PlaylistNameDialog(
            title = "New playlist",
            initialName = "",
            confirmLabel = "Create",
            onConfirm = { name ->
                showCreatePlaylistDialog = false
                if (name.isNotBlank()) {
                    // The scope from rememberCoroutineScope is cancelled when this screen leaves
                    // composition, so a create that is still running at that point is cancelled
                    // too.
                    scope.launch { container.localPlaylistStore.createPlaylist(name) }
                }
            },
            onDismiss = { showCreatePlaylistDialog = false },
        )
    }

    // The dialog's text field starts from the playlist's current name.
    renameTarget?.let { playlist ->
        PlaylistNameDialog(
            title = "Rename playlist",
            initialName = playlist.name,
            confirmLabel = "Rename",
            onConfirm = { name ->
                renameTarget = null
                if (name.isNotBlank()) {
                    // The playlist id comes from the target captured when the dialog opened, so
                    // clearing renameTarget first does not lose it.
                    scope.launch {
                        container.localPlaylistStore.renamePlaylist(playlist.id, name)
                    }
                }
            },
            onDismiss = { renameTarget = null },
        )
    }

    // Clearing the target closes the dialog before the launched delete runs, so the store call is
    // not tied to the dialog staying open.
    deleteTarget?.let { playlist ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTarget = null
                        scope.launch {
                            container.localPlaylistStore.deletePlaylist(playlist.id)
                        }
                    },
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete playlist?") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // This text sits in a column capped at 320 dp that scrolls, so a very long
                    // playlist name cannot stretch the dialog past that height.
                    Text("\"${playlist.name}\" and its track list will be removed from this device.")
                }
            },
        )
    }

    // Unlike the playlist dialogs, the confirm button calls deleteAll directly rather than
    // launching it in the coroutine scope.
    if (showClearDownloadsConfirm) {
        AlertDialog(
            onDismissRequest = { showClearDownloadsConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDownloadsConfirm = false
                        container.downloadManager.deleteAll()
                    },
                ) {
                    Text("Delete all")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDownloadsConfirm = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete all downloaded songs?") },
            text = { Text("This removes every saved song from offline storage. This can't be undone.") },
        )
    }
}

/**
 * Builds a download's status line. The when has no else branch, so it must list every
 * DownloadState case. For example, a download reporting 42 percent shows "Downloading… 42%", and a
 * finished one shows its formatted size.
 */
private fun downloadStatusText(record: DownloadRecord, fileLength: Long?): String = when (record.state) {
    DownloadState.QUEUED -> "Waiting to download"
    // When no percentage is available, the plain "Downloading…" label is shown with no number.
    DownloadState.DOWNLOADING -> downloadProgressPercent(record)?.let { "Downloading… $it%" } ?: "Downloading…"
    // The size uses the measured file length first, then the record's total bytes, and 0 when both
    // are null.
    DownloadState.DONE -> "Downloaded • ${formatDownloadBytes(fileLength ?: record.totalBytes ?: 0L)}"
    // A null failure reason falls back to a generic phrase, so the line always has text after the
    // colon.
    DownloadState.FAILED -> "Download failed: ${record.failureReason ?: "something went wrong"}"
}

/** One stored playlist: a tap opens it; the icons ask the screen to rename or delete it. */
@Composable
private fun PlaylistSummaryRow(
    playlist: LocalPlaylist,
    onClick: () -> Unit,
    onRequestRename: (LocalPlaylist) -> Unit,
    onRequestDelete: (LocalPlaylist) -> Unit,
) {
    // Because clickable comes before padding, the padded area is tappable too. The icon buttons
    // handle their own taps, so pressing one does not also open the playlist. There is no end
    // padding, so the buttons sit against the row's edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text whatever width the two icon buttons leave, so a long name is
        // cut off with an ellipsis instead of pushing the icons out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = playlist.name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${playlist.tracks.size} tracks",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = { onRequestRename(playlist) }) { RenameIcon(playlist = playlist) }
        IconButton(onClick = { onRequestDelete(playlist) }) { DeleteIcon(playlist = playlist) }
    }
}

/** The link under the playlists to the downloads. */
@Composable
private fun DownloadsFooter(onDownloadsClick: () -> Unit) {
    TextButton(
        onClick = onDownloadsClick,
        modifier = Modifier.padding(horizontal = 8.dp),
    ) {
        Text("Downloads")
    }
}

/**
 * One download: title, artists and its status line. A tap plays it from the downloaded set; a
 * failed download offers Retry; the icon deletes it.
 */
@Composable
private fun DownloadRow(
    record: DownloadRecord,
    fileLength: Long?,
    onPlay: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // The row uses the same layout as a playlist row: the whole padded row plays the track, while
    // Retry and the delete icon take their own taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay)
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = record.track.title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = record.track.artists.joinToString(", "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only failed downloads use the error colour, which matches the Retry button shown
            // beside them.
            Text(
                text = downloadStatusText(record, fileLength),
                style = MaterialTheme.typography.bodySmall,
                color = if (record.state == DownloadState.FAILED) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Retry appears only for failures; the delete icon is shown in every state.
        if (record.state == DownloadState.FAILED) {
            TextButton(onClick = onRetry) { Text("Retry") }
        }
        // DeleteDownloadIcon(record) is built here and then called right away to draw the icon.
        IconButton(onClick = onDelete) { DeleteDownloadIcon(record)() }
    }
}

@Composable
private fun RecentHeader() {
    Text(
        text = "Recently played",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Shared by the create and rename flows. The typed name is local state, seeded from initialName
 * when the dialog enters composition. Both the Create or Rename button and the keyboard Done
 * action require a non-blank name, and onConfirm receives the text as typed, without trimming.
 */
@Composable
private fun PlaylistNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Edits stay in this local state until confirmed; cancelling never passes the text to the
    // caller.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name) },
                enabled = name.isNotBlank(),
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (name.isNotBlank()) onConfirm(name) }),
            )
        },
    )
}

/**
 * The optional artist and album callbacks default to no-ops and only reach the shared track
 * actions.
 */
@Composable
fun LocalPlaylistScreen(
    container: AppContainer,
    playlistId: String,
    onArtistClick: (String) -> Unit = {},
    onAlbumClick: (String) -> Unit = {},
) {
    val localPlaylistsState = container.localPlaylistStore.playlists.collectAsState()
    val localPlaylists by localPlaylistsState
    val scope = rememberCoroutineScope()
    val actions = rememberTrackActions(
        container = container,
        onArtistClick = onArtistClick,
        onAlbumClick = onAlbumClick,
    )

    // The playlist is looked up again on each recomposition from the collected list, so renames
    // and track changes in the store show up here, and deleting the playlist switches the screen
    // to the message below.
    val playlist = localPlaylists.firstOrNull { it.id == playlistId }
    if (playlist == null) {
        // No stored playlist has this id.
        Text(
            text = "This playlist no longer exists.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The early return means the list below is never built for an unknown id.
        return
    }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The header is built from the playlist and the container, then called with this item
        // scope.
        item { LocalPlaylistHeader(playlist = playlist, container = container)(this) }

        // An empty playlist still shows its header above this line.
        if (playlist.tracks.isEmpty()) {
            item {
                Text(
                    text = "This playlist is empty.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }

        // The key joins the index and the videoId so two rows stay distinct if a playlist holds
        // the same track twice. LazyColumn rejects duplicate keys, so videoId alone would fail.
        // Each row plays from itself and carries move up, move down and remove.
        itemsIndexed(playlist.tracks, key = { index, track -> "$index:${track.videoId}" }) { index, _ ->
            TrackItemContent(playlist.tracks, container, playlist, scope, actions, localPlaylistsState)(this, index)
        }

        // Trailing space after the last track, as on the library screen.
        item { Spacer(Modifier.height(8.dp)) }
    }
}
