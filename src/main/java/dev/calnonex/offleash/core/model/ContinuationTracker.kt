package dev.calnonex.offleash.core.model

/**
 * Gates paged listings on the continuation token they were issued for.
 * [current] holds the token valid right now; [tryAdvance] only accepts a
 * result fetched with that token, and a token already seen in the
 * listing is never followed again.
 */
class ContinuationTracker {
    var current: String? = null
        private set

    private val seenTokens = mutableSetOf<String>()

    /** Starts (or restarts) from a listing's first-page token. */
    fun start(firstToken: String?): String? {
        seenTokens.clear()
        // An empty first token counts as no further pages.
        current = firstToken?.takeIf { it.isNotEmpty() }?.also(seenTokens::add)
        return current
    }

    /**
     * Takes the token received after fetching with [sentToken]. A null,
     * empty, just-sent or already-seen token ends the listing.
     */
    fun advance(sentToken: String, receivedToken: String?): String? {
        val next = receivedToken
            ?.takeIf { it.isNotEmpty() && it != sentToken && seenTokens.add(it) }
        current = next
        return next
    }

    fun tryAdvance(sentToken: String, receivedToken: String?): Boolean {
        // A result fetched with a stale token, or after reset or start, is ignored and leaves
        // state unchanged.
        if (current != sentToken) return false
        advance(sentToken, receivedToken)
        return true
    }

    fun reset() {
        seenTokens.clear()
        current = null
    }
}
