/*
 * Maps a LocalPlaylist to and from its file form, converting each track through TrackDto and
 * keeping list order.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.LocalPlaylist
import kotlinx.serialization.Serializable

/** The serializable field-copy of a [LocalPlaylist] in the playlists file. */
@Serializable
internal data class LocalPlaylistDto(
    val id: String,
    val name: String,
    val createdAtEpochMs: Long = 0L,
    val tracks: List<TrackDto> = emptyList(),
) {
    companion object {
        fun from(playlist: LocalPlaylist): LocalPlaylistDto =
            LocalPlaylistDto(playlist.id, playlist.name, playlist.createdAtEpochMs, playlist.tracks.map(TrackDto::from))
    }

    /**
     * A record with no createdAtEpochMs or tracks decodes to 0 and an empty list, so it still
     * yields a playlist.
     */
    fun toPlaylist(): LocalPlaylist = LocalPlaylist(id, name, createdAtEpochMs, tracks.map { it.toTrack() })
}
