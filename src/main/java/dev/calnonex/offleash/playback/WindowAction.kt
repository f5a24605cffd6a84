/*
 * Enumerates three window outcomes: WINNER, DESCEND and STOP.
 */
package dev.calnonex.offleash.playback

enum class WindowAction { WINNER, DESCEND, STOP }
