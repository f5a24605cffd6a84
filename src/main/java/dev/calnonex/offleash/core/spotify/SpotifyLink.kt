package dev.calnonex.offleash.core.spotify

/**
 * Recognises Spotify playlist links.
 *
 * Playlists are identified by their 22-character alphanumeric id. Handled shapes:
 *
 *  - `https://open.spotify.com/playlist/{id}` — the canonical web URL.
 *  - `https://open.spotify.com/intl-{lang}(-{region})/playlist/{id}` — the localized share page.
 *  - `https://open.spotify.com/embed/playlist/{id}` — the embed page.
 *  - `https://open.spotify.com/user/{user}/playlist/{id}` — the user-scoped URL.
 *  - `spotify:playlist:{id}` — a Spotify URI.
 */
object SpotifyLink {

    // A further id-alphabet character directly after the 22-character id means this is not a
    // playlist id: never truncate it to a valid-looking match.
    //
    // Only `embed/`, `intl-{lang}(-{region})/` or `user/{user}/` may precede `/playlist/`, so that
    // other resource URLs do not resolve to a playlist id.
    private val LINK_PATTERN =
        Regex(
            """(?:open\.spotify\.com/(?:embed/|intl-[a-z]{2}(?:-[a-z]{2})?/|user/[^/\s]+/)?playlist/|spotify:playlist:)([A-Za-z0-9]{22})(?![A-Za-z0-9])""",
        )

    /**
     * Extracts the playlist id from a Spotify playlist link, or null if [text] holds none.
     */
    fun extractPlaylistId(text: String): String? = LINK_PATTERN.find(text)?.groupValues?.get(1)

    /** True when [text] holds a Spotify playlist link. */
    fun containsPlaylistLink(text: String): Boolean = extractPlaylistId(text) != null

    /**
     * The embed page address for the given playlist id.
     */
    fun embedUrl(playlistId: String): String = "https://open.spotify.com/embed/playlist/$playlistId"
}
