package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

/** Serialized container for the local playlists. */
@Serializable
internal data class PlaylistsFile(
    val playlists: List<LocalPlaylistDto> = emptyList(),
)
