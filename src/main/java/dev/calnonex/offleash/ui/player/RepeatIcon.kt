/*
 * Draws the repeat button icon from the queue state's repeat mode, reading the State value during
 * composition so a mode change redraws it.
 */
package dev.calnonex.offleash.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.playback.QueueUiState

private class RepeatIcon(private val queueState: State<QueueUiState>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only ONE gets its own icon; every other mode, OFF included, shows the plain repeat icon,
        // so OFF is told apart by tint alone.
        val icon =
            if (queueState.value.repeatMode == RepeatMode.ONE) {
                Icons.Default.RepeatOne
            } else {
                Icons.Default.Repeat
            }
        // Uses the enum name in lowercase, so ONE reads "Repeat: one".
        val contentDescription =
            "Repeat: ${queueState.value.repeatMode.name.lowercase()}"
        val tint =
            if (queueState.value.repeatMode != RepeatMode.OFF) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        Icon(
            icon,
            contentDescription,
            tint = tint,
        )
    }
}
