package dev.calnonex.offleash.core.spotify

/**
 * The result of reading an already-fetched embed page.
 */
sealed interface SpotifyEmbedResult {
    data class Found(val listing: SpotifyPlaylistListing) : SpotifyEmbedResult
    /**
     * Only a page with no state and status 404 yields this.
     */
    data object NotPublic : SpotifyEmbedResult
    /**
     * detail is a readable reason, not an error code.
     */
    data class Unreadable(val detail: String) : SpotifyEmbedResult
}
