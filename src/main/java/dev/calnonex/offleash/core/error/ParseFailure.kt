package dev.calnonex.offleash.core.error

/**
 * YouTube answered, but the payload isn't in a shape this app understands.
 */
class ParseFailure(val detail: String) : OffleashException(
    "YouTube Music answered in a shape this app doesn't understand yet — the API has likely changed. ($detail)",
)
