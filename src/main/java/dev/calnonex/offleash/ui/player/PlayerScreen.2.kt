package dev.calnonex.offleash.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.playback.currentLyricsIndex
import dev.calnonex.offleash.playback.lyricsAreSynced

/**
 * The synced flag is derived from the lines here, so LyricsSection only reads it and never
 * inspects timestamps itself.
 */
private fun LyricsResult.toLyricsUiState(): LyricsUiState = when (this) {
    is LyricsResult.Found -> LyricsUiState.Found(lines, source, lyricsAreSynced(lines))
    is LyricsResult.Unavailable -> LyricsUiState.Unavailable(reason)
}

@Composable
private fun LyricsSection(
    state: LyricsUiState?,
    positionMs: Long,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = "Lyrics", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(8.dp))
        when (state) {
            // A null state shows a prompt, separate from Loading, which shows a spinner.
            null -> Text(
                text = "Play a track to see its lyrics.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is LyricsUiState.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                // The leading spaces in the text separate it from the spinner.
                Text(
                    text = "  Loading lyrics…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            is LyricsUiState.Found -> {
                Text(
                    text = if (state.synced) "Synced lyrics • ${state.source}" else "Lyrics • ${state.source}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Unsynced lyrics get -1, which matches no row index, so no line is highlighted
                // and the effect below never scrolls.
                val activeIndex = if (state.synced) currentLyricsIndex(state.lines, positionMs) else -1
                // The effect is keyed on activeIndex, so it restarts only when the highlighted
                // line changes, not on every positionMs update.
                val listState = rememberLazyListState()
                // Scroll so the line before the active one stays in view.
                LaunchedEffect(activeIndex) {
                    // Index 0 and the -1 used for unsynced lyrics both skip scrolling. For
                    // activeIndex 5 the list scrolls to item 4, leaving one line of context above
                    // the highlight.
                    if (activeIndex > 0) listState.animateScrollToItem((activeIndex - 1).coerceAtLeast(0))
                }
                // The fixed 280dp height bounds the list, so long lyrics scroll inside it instead
                // of stretching the section.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxWidth().height(280.dp),
                ) {
                    itemsIndexed(state.lines) { index, line ->
                        Text(
                            text = line.text,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (index == activeIndex) FontWeight.Bold else FontWeight.Normal,
                            color = if (index == activeIndex) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                        )
                    }
                }
            }
            is LyricsUiState.Unavailable -> Text(
                text = if (state.reason.endsWith(".")) state.reason else "Lyrics unavailable — ${state.reason}.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
