/*
 * Renders one artist section per lazy list item, finding the section by index in the list given at
 * construction and putting a 16 dp gap after each SectionRow.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.components.FeedActions
import dev.calnonex.offleash.ui.components.SectionRow

private class ArtistSectionContent(
    private val items: List<Section>,
    private val actions: FeedActions,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or the list lookup throws.
        val section = items[index]
        SectionRow(
            section = section,
            actions = actions,
        )
        Spacer(Modifier.height(16.dp))
    }
}
