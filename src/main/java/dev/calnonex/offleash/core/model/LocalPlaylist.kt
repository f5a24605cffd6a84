/*
 * Holds a named playlist with an id, its creation time in epoch milliseconds, and its tracks.
 */
package dev.calnonex.offleash.core.model

data class LocalPlaylist(
    val id: String,
    val name: String,
    val createdAtEpochMs: Long,
    val tracks: List<Track>,
)
