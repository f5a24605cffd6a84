/*
 * A lazy-list item that emits a 24 dp tall Spacer and a full-width card labelled "Import
 * playlist". Tapping the card calls the supplied callback.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ImportCardItem(
    onImportClick: () -> Unit,
) {
            Spacer(Modifier.height(24.dp))
            // clickable comes after padding, so the 16 dp side insets are not tappable; only the
            // card's own area is.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clickable(onClick = onImportClick),
            ) { Text("Import playlist", modifier = Modifier.padding(16.dp)) }
}
