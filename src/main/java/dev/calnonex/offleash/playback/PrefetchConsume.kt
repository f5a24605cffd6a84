/*
 * Verdict on whether to take the stashed prefetched track or resolve afresh.
 */
package dev.calnonex.offleash.playback

enum class PrefetchConsume { TAKE, RESOLVE_FRESH }
