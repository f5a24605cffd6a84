/*
 * Draws the top of an artist detail list: a centred column with the artist's artwork above the
 * artist's name, both read from the ArtistPage given at construction. It sets up no play or
 * shuffle actions, unlike the album and playlist headers.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.ui.components.ArtworkImage

private class ArtistScreenItem(
    private val page: dev.calnonex.offleash.core.model.ArtistPage,
) {

    @Composable
    fun LazyItemScope.Content() =
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The artwork is fixed at 200 dp and gets a null content description, leaving the name
            // text below as the readable label.
            ArtworkImage(
                artworkUrl = page.thumbnailUrl,
                contentDescription = null,
                modifier = Modifier.size(200.dp),
            )
            Spacer(Modifier.height(16.dp))
            // Centred text alignment keeps a name that wraps onto several lines lined up under the
            // artwork.
            Text(
                text = page.name,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
        }
}
