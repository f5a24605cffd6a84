package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.LocalPlaylist

/**
 * What an import run produced: the imported playlist plus the counters of its tracks.
 */
data class ImportLanding(
    val playlist: LocalPlaylist,
    /** Tracks the library didn't have yet. */
    val addedCount: Int,
    /** Tracks the library already had. */
    val alreadyHadCount: Int,
)
