package dev.calnonex.offleash.core.parse

import kotlinx.serialization.json.JsonObject

/**
 * One middot-separated piece of a subtitle/column line. Carries its OWN runs + navigation endpoints
 * so a link's `browseId` can be read DIRECTLY off the segment (`browseId()`). NON-destructive: plain
 * wrappers over [runs]; callers keep using [text] for display and layer `browseId()` on top.
 */
class TextSegment(val runs: List<JsonObject>) {
    /**
     * Trimmed, so padding around middots never shows in display text.
     */
    val text: String get() = runs.joinToString("") { it.str("text").orEmpty() }.trim()

    /** The first run's `navigationEndpoint.browseEndpoint`, else null. */
    fun browseEndpoint(): JsonObject? = runs.firstNotNullOfOrNull {
        // This takes the first run that has a browse endpoint, skipping earlier runs without one.
        it.obj("navigationEndpoint")?.obj("browseEndpoint")
    }

    /** InnerTube `browseId` of the segment's browse link, or null if it has none. */
    fun browseId(): String? = browseEndpoint()?.str("browseId")

    /** The `pageType` of the browse link (e.g. `ARTIST`, `ALBUM`), or null if absent. */
    fun pageType(): String? = browseEndpoint()
        ?.obj("browseEndpointContextSupportedConfigs")?.obj("browseEndpointContextMusicConfig")
        ?.str("pageType")
}
