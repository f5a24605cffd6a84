package dev.calnonex.offleash.core.model

/**
 * A mood or genre button; its playlists are the [browseId] browse rendered
 * with [params].
 */
data class MoodCategory(
    val title: String,
    val params: String,
    val browseId: String = "FEmusic_moods_and_genres_category",
)
