package dev.calnonex.offleash.core.error

/** YouTube answered, but with no stream this app can play. */
class NoPlayableStream :
    OffleashException("No playable stream for this track — YouTube served only locked formats.")
