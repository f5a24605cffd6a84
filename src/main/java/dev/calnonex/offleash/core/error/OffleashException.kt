package dev.calnonex.offleash.core.error

/** Root of every typed failure the app surfaces. `message` is user-facing. */
sealed class OffleashException(message: String) : Exception(message)
