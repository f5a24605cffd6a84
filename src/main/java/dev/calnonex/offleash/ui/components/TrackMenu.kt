package dev.calnonex.offleash.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.DownloadState
import dev.calnonex.offleash.data.LikeController
import dev.calnonex.offleash.playback.LikeUiState
import dev.calnonex.offleash.playback.likeActionLabel
import dev.calnonex.offleash.playback.shareTextFor

/**
 * A remembered [TrackActions] wiring track menus to the shared [container]: radio, like and
 * download go to the container's controllers, and artist/album navigation + show-player are passed
 * in per call site. Remembered per the args so callers don't rebuild it.
 */
@Composable
fun rememberTrackActions(
    container: AppContainer,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onShowPlayer: () -> Unit = { container.requestShowPlayer() },
): TrackActions = remember(container, onAlbumClick, onArtistClick, onShowPlayer) {
    // Keyed on all four arguments, so a caller that passes a new lambda instance on each
    // recomposition gets a fresh TrackActions each time.
    TrackActions(
        onStartRadio = { track -> container.queueController.startRadio(track) },
        onArtistClick = onArtistClick,
        onAlbumClick = onAlbumClick,
        onShowPlayer = onShowPlayer,
        likeController = container.likeController,
        onDownload = { track -> container.downloadManager.enqueue(track) },
        downloadManager = container.downloadManager,
    )
}

/**
 * Opens the system share sheet with the track's share text and its title as the subject.
 */
fun shareTrack(context: Context, track: Track) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareTextFor(track))
        putExtra(Intent.EXTRA_SUBJECT, track.title)
    }
    // The chooser asks every time instead of reusing a default share target.
    val chooser = Intent.createChooser(send, "Share track")
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

/**
 * A "more" overflow menu for a [Track]: Like (when a controller is wired), play next, add to queue,
 * add to playlist, download, start radio, artist, album, the player actions and share.
 *
 * The anchor [IconButton] is placed by [modifier], and the dropdown list opens under it. Artist/album
 * items dismiss the menu and navigate via [TrackActions.onArtistClick]/[TrackActions.onAlbumClick]
 * only when the track carries a non-blank id; the player items dismiss the menu and call
 * [TrackActions.onShowPlayer].
 *
 * "Add to playlist" opens a [PlaylistPickerDialog] over [playlists]. [onCreatePlaylist], when
 * non-null, is handed on to the picker and receives the typed name plus the track.
 */
@Composable
fun TrackOverflowMenu(
    track: Track,
    actions: TrackActions,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    playlists: List<LocalPlaylist>,
    onAddToPlaylist: (LocalPlaylist, Track) -> Unit,
    modifier: Modifier = Modifier,
    onCreatePlaylist: ((name: String, track: Track) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Menu and picker visibility are kept separate, so the menu can close while the picker stays
    // open.
    var open by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    val likeController = actions.likeController
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = true }) {
            // The track title in the description lets accessibility services tell apart the
            // overflow buttons of different rows.
            Icon(Icons.Default.MoreVert, contentDescription = "More options for ${track.title}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Only shown when the caller wired a like controller.
            if (likeController != null) {
                // onDismiss runs before toggle, so the menu closes even while the like request is
                // still pending.
                LikeMenuItem(controller = likeController, track = track, onDismiss = { open = false })
            }
            DropdownMenuItem(text = { Text("Play next") }, onClick = { open = false; onPlayNext(track) })
            DropdownMenuItem(text = { Text("Add to queue") }, onClick = { open = false; onAddToQueue(track) })
            DropdownMenuItem(text = { Text("Add to playlist") }, onClick = { open = false; pickerOpen = true })
            // Download-state-aware item when a [DownloadManager] is wired; otherwise the item just
            // calls [TrackActions.onDownload].
            if (actions.downloadManager != null) {
                // Only the enabled states (FAILED, or no record and other states) can run this
                // callback. Done, queued and downloading items are disabled and do nothing.
                DownloadMenuItem(manager = actions.downloadManager, track = track) {
                    open = false
                    actions.onDownload(track)
                }
            } else {
                DropdownMenuItem(
                    text = { Text("Download") },
                    onClick = { open = false; actions.onDownload(track) },
                )
            }
            DropdownMenuItem(text = { Text("Start radio") }, onClick = { open = false; actions.onStartRadio(track) })
            // Blank or missing browse ids hide the item, so onArtistClick and onAlbumClick only
            // ever receive a non-blank id.
            track.artistId?.takeIf { it.isNotBlank() }?.let { browseId ->
                DropdownMenuItem(
                    text = { Text("Go to artist") },
                    onClick = { open = false; actions.onArtistClick(browseId) },
                )
            }
            track.albumId?.takeIf { it.isNotBlank() }?.let { browseId ->
                DropdownMenuItem(
                    text = { Text("Go to album") },
                    onClick = { open = false; actions.onAlbumClick(browseId) },
                )
            }
            // Both of these open the player.
            DropdownMenuItem(
                text = { Text("Go to player") },
                onClick = { open = false; actions.onShowPlayer() },
            )
            DropdownMenuItem(
                text = { Text("Lyrics") },
                onClick = { open = false; actions.onShowPlayer() },
            )
            DropdownMenuItem(text = { Text("Share") }, onClick = { open = false; shareTrack(context, track) })
        }
    }
    // The picker is composed outside the DropdownMenu. "Add to playlist" sets open to false, and
    // that removes the menu's content, so a dialog placed inside the menu would vanish with it.
    if (pickerOpen) {
        // Picking a playlist or creating one closes the picker before the callback runs. The
        // create callback also receives this menu's track along with the typed name.
        PlaylistPickerDialog(
            playlists = playlists,
            onPick = { playlist ->
                pickerOpen = false
                onAddToPlaylist(playlist, track)
            },
            onDismiss = { pickerOpen = false },
            // Only offered when the caller wired a create callback.
            onCreatePlaylist = onCreatePlaylist?.let { create ->
                { typedName -> pickerOpen = false; create(typedName, track) }
            },
        )
    }
}

/**
 * Download menu item, live to [DownloadManager.records]:
 * - [DownloadState.DONE] -> disabled "Downloaded ✓";
 * - [DownloadState.QUEUED] -> disabled "Queued";
 * - [DownloadState.DOWNLOADING] -> disabled "Downloading…";
 * - [DownloadState.FAILED] -> enabled "Retry";
 * - otherwise (any other state, or no record at all) -> enabled "Download".
 *
 * Enabled items call [onEnqueue] on click.
 */
@Composable
private fun DownloadMenuItem(
    manager: DownloadManager,
    track: Track,
    onEnqueue: () -> Unit,
) {
    // Collected as state so the label updates while the menu is open, for example from Queued to
    // Downloading… to Downloaded ✓.
    val records by manager.records.collectAsState()
    // If several records share this videoId, the first one decides the label. With no matching
    // record, state is null and the item falls through to "Download".
    val state = records.firstOrNull { it.videoId == track.videoId }?.state
    when (state) {
        DownloadState.DONE -> DropdownMenuItem(
            text = { Text("Downloaded ✓") },
            onClick = {},
            enabled = false,
        )
        DownloadState.QUEUED -> DropdownMenuItem(
            text = { Text("Queued") },
            onClick = {},
            enabled = false,
        )
        DownloadState.DOWNLOADING -> DropdownMenuItem(
            text = { Text("Downloading…") },
            onClick = {},
            enabled = false,
        )
        // Retry re-enqueues through the same path as a first download.
        DownloadState.FAILED -> DropdownMenuItem(
            text = { Text("Retry") },
            onClick = onEnqueue,
        )
        else -> DropdownMenuItem(
            text = { Text("Download") },
            onClick = onEnqueue,
        )
    }
}

/**
 * Live Like/Unlike menu item: the label and icon follow [LikeController.states] for this track,
 * falling back to a not-liked state when there is no entry. Clicking dismisses the menu and toggles
 * the like.
 */
@Composable
private fun LikeMenuItem(
    controller: LikeController,
    track: Track,
    onDismiss: () -> Unit,
) {
    val states by controller.states.collectAsState()
    // A track with no entry in the map is shown as not liked, so the label and icon still render
    // before any state arrives.
    val state = states[track.videoId] ?: LikeUiState(false)
    DropdownMenuItem(
        text = { Text(likeActionLabel(state)) },
        onClick = {
            onDismiss()
            controller.toggle(track)
        },
        leadingIcon = {
            Icon(
                imageVector = if (state.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = null,
            )
        },
    )
}
