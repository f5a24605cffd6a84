/*
 * Draws the header of a local playlist screen: its name, a track count, and Play and Shuffle
 * buttons that start the playlist's tracks from the first one. Both buttons are disabled when the
 * playlist is empty.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist

internal class LocalPlaylistHeader(
    private val playlist: LocalPlaylist,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = playlist.name,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "${playlist.tracks.size} tracks",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = {
                        if (!playlist.tracks.isEmpty()) {
                            container.queueController.playTracks(playlist.tracks, 0)
                        }
                    },
                    enabled = !playlist.tracks.isEmpty(),
                ) {
                    Text("Play")
                }
                OutlinedButton(
                    onClick = {
                        if (!playlist.tracks.isEmpty()) {
                            // Shuffle is turned on before playTracks, so it is already active when
                            // the playlist starts. Play leaves the shuffle setting unchanged.
                            container.queueController.setShuffle(true)
                            container.queueController.playTracks(playlist.tracks, 0)
                        }
                    },
                    enabled = !playlist.tracks.isEmpty(),
                ) {
                    Text("Shuffle")
                }
            }
        }
    }
}
