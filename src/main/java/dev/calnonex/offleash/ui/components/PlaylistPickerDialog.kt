/*
 * Shows a dialog for choosing one of the local playlists or, when the caller allows it, naming a
 * new one. Picking, creating and cancelling are reported only through the callbacks. The dialog
 * never closes itself, so the caller must stop showing it. The typed name lives in remembered
 * state inside the dialog.
 */
package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.LocalPlaylist

/**
 * "Add to playlist": tap one of [playlists] to [onPick] it. When [onCreatePlaylist] is given, a
 * name field and Create offer a new playlist instead; a blank name cannot be created.
 */
@Composable
fun PlaylistPickerDialog(
    playlists: List<LocalPlaylist>,
    onPick: (LocalPlaylist) -> Unit,
    onDismiss: () -> Unit,
    onCreatePlaylist: ((name: String) -> Unit)? = null,
) {
    // The name survives recomposition but not leaving composition, so a reopened dialog starts
    // blank.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to playlist") },
        text = {
            Column {
                // The notice shows above the empty list, and the create field can still appear
                // below it.
                if (playlists.isEmpty()) {
                    Text("No playlists yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The list is capped at 280dp and scrolls past that, so a long list still leaves
                // room for the name field and the buttons.
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    // Playlist ids are the item keys, and LazyColumn throws when two items share a
                    // key, so ids must be unique.
                    items(playlists, key = { it.id }) { playlist ->
                        Text(
                            playlist.name,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.fillMaxWidth().clickable { onPick(playlist) }.padding(vertical = 12.dp),
                        )
                    }
                }
                // Without onCreatePlaylist, neither the name field nor the Create button appears.
                if (onCreatePlaylist != null) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("New playlist") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
            if (onCreatePlaylist != null) {
                // The name is trimmed before it is passed on, so "  Road trip " becomes "Road
                // trip". Create stays disabled while the name is empty or only whitespace.
                TextButton(onClick = { onCreatePlaylist(name.trim()) }, enabled = name.isNotBlank()) { Text("Create") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
