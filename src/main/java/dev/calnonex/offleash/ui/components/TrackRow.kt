/*
 * Draws one track as a tappable list row and turns a length in seconds into clock text. TrackRow
 * keeps no state: left to right it lays out the artwork, a title and artist column that takes the
 * spare width, the duration from formatDuration when the track has one, the caller's trailing
 * content and the overflow menu. The tap goes to onClick, and the other action callbacks are
 * handed straight to TrackOverflowMenu.
 */
package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/** "m:ss", or "h:mm:ss" from an hour up; 61 reads "1:01". */
fun formatDuration(seconds: Int): String {
    // Hours are whole multiples of 3600 and minutes come from the remainder, so 3725 gives h=1,
    // m=2, s=5 and reads "1:02:05".
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    // Minutes are zero-padded only once there is an hour, so 600 reads "10:00" but 3600 reads
    // "1:00:00".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * One track in a list: artwork, title, artists and duration; a tap calls [onClick]. The title is
 * drawn in the primary colour when [isCurrentlyPlaying]. [trailing] goes before the
 * [TrackOverflowMenu], which offers the other actions.
 */
@Composable
fun TrackRow(
    track: Track,
    onClick: () -> Unit,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    playlists: List<LocalPlaylist>,
    onAddToPlaylist: (LocalPlaylist, Track) -> Unit,
    trackActions: TrackActions,
    trailing: (@Composable () -> Unit)? = null,
    onCreatePlaylistAndAdd: ((name: String, track: Track) -> Unit)? = null,
    isCurrentlyPlaying: Boolean = false,
) {
    // clickable comes before padding, so the padded edges are part of the tap area; there is no
    // end padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtworkImage(track.thumbnailUrl, null, Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column whatever width the artwork, duration and menu leave, and
        // each of its lines is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (isCurrentlyPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isCurrentlyPlaying) FontWeight.Bold else null,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                track.artists.joinToString(", "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With no duration nothing is drawn here, not even the 8 dp gap.
        track.durationSec?.let {
            Text(
                formatDuration(it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        trailing?.invoke()
        TrackOverflowMenu(
            track = track,
            actions = trackActions,
            onPlayNext = onPlayNext,
            onAddToQueue = onAddToQueue,
            playlists = playlists,
            onAddToPlaylist = onAddToPlaylist,
            onCreatePlaylist = onCreatePlaylistAndAdd,
        )
    }
}
