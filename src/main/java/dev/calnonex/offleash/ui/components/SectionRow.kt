package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.Section

/** A card in a section row: square artwork, a title and a one-line subtitle; a tap calls [onClick]. */
@Composable
fun FeedCard(title: String, subtitle: String, artworkUrl: String?, onClick: () -> Unit) {
    Column(Modifier.width(140.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)) {
        ArtworkImage(
            artworkUrl,
            title,
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)),
            gradientSeed = title,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One feed section: its title (none for a headerless run), a row of cards for its albums, artists
 * and playlists, then its tracks as [TrackRow]s; every tap and menu goes through [actions].
 */
@Composable
fun SectionRow(section: Section, actions: FeedActions) {
    val tracks = section.items.filterIsInstance<FeedItem.OfTrack>().map { it.track }
    Column(Modifier.fillMaxWidth()) {
        section.title?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        if (tracks.size < section.items.size) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Under strong skipping each click lambda below is remembered against actions and
                // the item, so it is rebuilt only when either of them changes.
                items(section.items) { item ->
                    // The when is exhaustive over the sealed FeedItem, so a new kind must be
                    // handled here before it compiles.
                    when (item) {
                        is FeedItem.OfAlbum -> {
                            val album = item.album
                            // A missing artist shows as an empty subtitle rather than null.
                            FeedCard(album.title, album.artist.orEmpty(), album.thumbnailUrl) {
                                actions.onAlbumClick(album.browseId)
                            }
                        }
                        is FeedItem.OfArtist -> {
                            val artist = item.artist
                            FeedCard(artist.name, artist.detail.orEmpty(), artist.thumbnailUrl) {
                                actions.onArtistClick(artist.browseId)
                            }
                        }
                        is FeedItem.OfPlaylist -> {
                            val playlist = item.playlist
                            // A feed playlist carries no browse params.
                            FeedCard(playlist.title, playlist.author.orEmpty(), playlist.thumbnailUrl) {
                                actions.onPlaylistClick(playlist.browseId, null)
                            }
                        }
                        // Tracks get no card in a section row; they follow as rows below.
                        is FeedItem.OfTrack -> Unit
                    }
                }
            }
        }
        tracks.forEachIndexed { index, track ->
            TrackRow(
                track = track,
                onClick = { actions.onTrackClick(tracks, index) },
                onPlayNext = actions.onPlayNext,
                onAddToQueue = actions.onAddToQueue,
                playlists = actions.playlists,
                onAddToPlaylist = actions.onAddToPlaylist,
                trackActions = actions.trackActions,
                onCreatePlaylistAndAdd = actions.onCreatePlaylist,
            )
        }
    }
}

/**
 * The one section renderer of the feed screens (Home, Search, the artist page): a [SectionRow]
 * followed by a 16dp gap, so the last section also gets trailing space.
 */
@Composable
fun TrackFeedSectionBlock(section: Section, actions: FeedActions) {
    SectionRow(section = section, actions = actions)
    Spacer(Modifier.height(16.dp))
}
