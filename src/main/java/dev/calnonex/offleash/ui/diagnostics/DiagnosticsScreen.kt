package dev.calnonex.offleash.ui.diagnostics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.playback.batteryStatusText
import dev.calnonex.offleash.playback.foregroundStatusText
import dev.calnonex.offleash.playback.serviceRunningText

/**
 * Playback diagnostics: the battery, service and foreground status lines, "Test playback", and the
 * log of the last playback attempt as selectable text the user can copy.
 *
 * Test playback replays the current track, or else the most recently played one, as a fresh
 * diagnostics attempt; with neither there is nothing to test and the button is disabled.
 */
@Composable
fun DiagnosticsScreen(container: AppContainer) {
    val context = LocalContext.current
    val diagnostics = container.playbackDiagnostics
    // Collected so the screen recomposes, and re-reads the status lines, on every new log line.
    val log by diagnostics.snapshot.collectAsState()
    val queueState by container.queueController.queueState.collectAsState()
    val recents by remember { container.recentsStore.recents() }.collectAsState()
    val testTrack = queueState.currentTrack ?: recents.firstOrNull()
    val logText = remember(log) { diagnostics.renderText() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(
            text = "Playback diagnostics",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(12.dp))
        StatusLine("Battery", batteryStatusText(context))
        StatusLine("Playback service", serviceRunningText(diagnostics))
        StatusLine("Foreground", foregroundStatusText(context))
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                val track = testTrack ?: return@Button
                diagnostics.startAttempt("test playback ${track.videoId} — ${track.title}")
                container.queueController.playTestTrack(track)
            },
            enabled = testTrack != null,
        ) { Text("Test playback") }
        Spacer(Modifier.height(16.dp))
        SelectionContainer {
            Text(
                text = logText,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun StatusLine(label: String, value: String) {
    Text(
        text = "$label: $value",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
