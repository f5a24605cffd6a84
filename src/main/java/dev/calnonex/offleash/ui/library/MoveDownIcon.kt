package dev.calnonex.offleash.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import dev.calnonex.offleash.core.model.Track

/** The icon for [MoveDownAction]: down chevron, labelled by which track it moves. */
@Composable
internal fun MoveDownIcon(track: Track) {
    // Naming the track gives each row's down arrow its own spoken label.
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Move ${track.title} down",
    )
}
