/*
 * Converts a Track to and from the record the store files hold. from and toTrack copy the same
 * nine fields by name, so a round trip gives an equal Track.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serializable field-copy of a [Track] in the store files. Optional fields default to null,
 * so a record that lacks them still decodes.
 */
@Serializable
data class TrackDto(
    @SerialName("videoId") val videoId: String,
    val title: String,
    val artists: List<String> = emptyList(),
    val artistId: String? = null,
    val album: String? = null,
    val albumId: String? = null,
    val durationSec: Int? = null,
    val thumbnailUrl: String? = null,
    val imageUrl: String? = null,
) {
    companion object {
        /**
         * A field added to Track must also be added here, in toTrack and in the constructor, or it
         * is lost on save.
         */
        fun from(track: Track): TrackDto = TrackDto(
            videoId = track.videoId,
            title = track.title,
            artists = track.artists,
            artistId = track.artistId,
            album = track.album,
            albumId = track.albumId,
            durationSec = track.durationSec,
            thumbnailUrl = track.thumbnailUrl,
            imageUrl = track.imageUrl,
        )
    }

    /**
     * Only videoId and title must be in the file. A record without artists gives a Track with an
     * empty artists list.
     */
    fun toTrack(): Track = Track(
        videoId = videoId,
        title = title,
        artists = artists,
        artistId = artistId,
        album = album,
        albumId = albumId,
        durationSec = durationSec,
        thumbnailUrl = thumbnailUrl,
        imageUrl = imageUrl,
    )
}
