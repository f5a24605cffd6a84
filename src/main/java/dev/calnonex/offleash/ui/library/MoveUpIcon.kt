package dev.calnonex.offleash.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import dev.calnonex.offleash.core.model.Track

/** The icon for [MoveUpAction]: up chevron, labelled by which track it moves. */
@Composable
internal fun MoveUpIcon(track: Track) {
    // The title goes into contentDescription so that screen readers can tell apart each row's up
    // arrow.
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = "Move ${track.title} up",
    )
}
