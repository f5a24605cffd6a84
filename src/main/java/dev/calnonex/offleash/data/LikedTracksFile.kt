/*
 * Serializable wrapper for the liked-track list written to disk.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

/**
 * A missing tracks key decodes as an empty list.
 */
@Serializable
internal data class LikedTracksFile(val tracks: List<TrackDto> = emptyList())
