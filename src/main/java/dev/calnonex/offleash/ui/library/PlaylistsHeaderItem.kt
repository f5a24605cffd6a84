/*
 * A lazy-list header row whose only link to the rest of the screen is a caller-owned Boolean flag.
 * Pressing the button sets that flag to true, and this item never sets it back to false. Resetting
 * the flag is left to the code that owns the state.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Header above the saved-playlists list: title and a button that opens the
 * create-playlist dialog.
 */
@Composable
internal fun LazyItemScope.PlaylistsHeaderItem(
    showCreate: MutableState<Boolean>
) {
            // SpaceBetween puts the title at the start edge and the button at the end edge.
            // CenterVertically lines the two up even though their heights differ.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Your playlists",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // If the flag is already true, another tap writes the same value again.
                Button(
                    onClick = { showCreate.value = true },
                ) { Text("New playlist") }
            }
}
