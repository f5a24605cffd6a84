/*
 * Wraps a track, artist, album or playlist as one feed entry, so a when over the sealed cases can
 * be exhaustive.
 */
package dev.calnonex.offleash.core.model

sealed interface FeedItem {
    data class OfTrack(val track: Track) : FeedItem
    data class OfArtist(val artist: ArtistSummary) : FeedItem
    data class OfAlbum(val album: AlbumSummary) : FeedItem
    data class OfPlaylist(val playlist: PlaylistSummary) : FeedItem
}
