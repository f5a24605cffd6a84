/*
 * Provides two status panels for screens: LoadingPanel while data loads and ErrorPanel after a
 * failure. Both fill the width and centre their content, and ErrorPanel retries only through the
 * caller's lambda.
 */
package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.R

/** A centred spinner for a screen or list that is still loading. */
@Composable
fun LoadingPanel() {
    // The spinner is centred across the full width, and its height is the spinner plus 32dp of
    // padding on each side.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** A user-facing [message] with a "Try again" button that calls [onRetry]. */
@Composable
fun ErrorPanel(message: String, onRetry: () -> Unit) {
    // The message and the button stack vertically, centred, with 12dp between them.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // TextAlign.Center keeps each wrapped line of a long message centred, not only the text
        // block.
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        // The panel keeps no retry state, so each tap calls onRetry again.
        Button(onClick = onRetry) { Text(stringResource(R.string.try_again)) }
    }
}
