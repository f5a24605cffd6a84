package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import dev.calnonex.offleash.core.model.FeedItem

internal class SectionRowItemsContent(
    private val items: List<FeedItem>,
    private val actions: FeedActions,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Without caller info on scope, ask the composer: 0x4 marks changed, 0x2 unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same check for index, using bits 0x20 (changed) and 0x10 (unchanged).
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when scope and index both count as unchanged and the composer
        // allows skipping.
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Index must lie within items.
            val item = items[index]
            // Each item kind opens its own group, so a different kind at this index does not reuse
            // another kind's remembered slots.
            composer.startReplaceGroup(-114847304)
            if (item is FeedItem.OfAlbum) {
                composer.startReplaceGroup(-1250629686)
                val album = item.album
                val title = album.title
                // A missing artist shows as an empty subtitle rather than null.
                val artist = album.artist.orEmpty()
                val artwork = album.thumbnailUrl
                composer.startReplaceGroup(-1250622459)
                // Rebuild the click lambda when actions or the item instance changes. Otherwise
                // reuse the stored one, where Composer.Empty means nothing is stored yet.
                val invalid = composer.changedInstance(actions) or composer.changedInstance(item)
                var onClick: Any? = composer.rememberedValue()
                if (!invalid && onClick !== Composer.Empty) {
                    onClick = onClick as Function0<Unit>
                } else {
                    onClick = SectionRowAlbumAction(actions, item)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                FeedCard(
                    title,
                    artist,
                    artwork,
                    onClick as () -> Unit,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else if (item is FeedItem.OfArtist) {
                composer.startReplaceGroup(-1250618322)
                val artist = item.artist
                val title = artist.name
                val artist2 = artist.detail.orEmpty()
                val artwork = artist.thumbnailUrl
                composer.startReplaceGroup(-1250611033)
                val invalid = composer.changedInstance(actions) or composer.changedInstance(item)
                var onClick: Any? = composer.rememberedValue()
                if (!invalid && onClick !== Composer.Empty) {
                    onClick = onClick as Function0<Unit>
                } else {
                    onClick = SectionRowArtistAction(actions, item)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                FeedCard(
                    title,
                    artist2,
                    artwork,
                    onClick as () -> Unit,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else if (item is FeedItem.OfPlaylist) {
                composer.startReplaceGroup(-1250606753)
                val playlist = item.playlist
                val title = playlist.title
                val author = playlist.author
                val sub = author.orEmpty()
                val artwork = playlist.thumbnailUrl
                composer.startReplaceGroup(-1250599247)
                val invalid = composer.changedInstance(actions) or composer.changedInstance(item)
                var onClick: Any? = composer.rememberedValue()
                if (!invalid && onClick !== Composer.Empty) {
                    onClick = onClick as Function0<Unit>
                } else {
                    onClick = SectionRowPlaylistAction(actions, item)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                FeedCard(
                    title,
                    sub,
                    artwork,
                    onClick as () -> Unit,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else if (item is FeedItem.OfTrack) {
                composer.startReplaceGroup(-1250595076)
                // Tracks get no card in a section row.
                composer.endReplaceGroup()
            } else {
                // The group is closed before throwing so starts and ends stay balanced. Any
                // FeedItem kind not listed above fails here.
                composer.startReplaceGroup(-1250630741)
                composer.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Both inputs are unchanged, so the previous output stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
