package dev.calnonex.offleash.core.model

/**
 * The kind prefix keeps keys distinct across kinds when ids collide, e.g. "track:x" versus
 * "album:x".
 */
val FeedItem.stableKey: String
    get() = when (this) {
        is FeedItem.OfTrack -> "track:${track.videoId}"
        is FeedItem.OfArtist -> "artist:${artist.browseId}"
        is FeedItem.OfAlbum -> "album:${album.browseId}"
        is FeedItem.OfPlaylist -> "playlist:${playlist.browseId}"
    }

/** The [incoming] tracks whose videoId is not already in [existing], in their order. */
fun newTracksOnly(existing: List<Track>, incoming: List<Track>): List<Track> {
    val seen = existing.mapTo(HashSet()) { it.videoId }
    return incoming.filter { it.videoId !in seen }
}
