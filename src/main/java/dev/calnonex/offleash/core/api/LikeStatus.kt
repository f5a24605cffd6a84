package dev.calnonex.offleash.core.api

/** A track's server-side like state. */
enum class LikeStatus { LIKED, INDIFFERENT, DISLIKED }
