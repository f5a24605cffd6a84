package dev.calnonex.offleash.core.error

/** YouTube answered but refused to play this track; [reason] says why. */
class PlayerRefused(val reason: String) :
    OffleashException("YouTube won't play this track: $reason")
