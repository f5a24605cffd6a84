package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.model.SearchFilter

/** The search filters the app knows without a server answer. */
object SearchFilters {
    /** Everything: no params. */
    val ALL = SearchFilter("All", null)

    /** Songs only. */
    val SONGS = SearchFilter("Songs", "EgWKAQIIAWoKEAkQBRAKEAMQBA%3D%3D")

    /** The filter row shown when a results page carries none. */
    val ALL_FILTERS = listOf(ALL, SONGS)
}
