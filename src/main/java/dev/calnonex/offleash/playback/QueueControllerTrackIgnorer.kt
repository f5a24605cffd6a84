/*
 * Defines a private singleton function that accepts a Track, ignores it, and always returns null.
 */
package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

private object QueueControllerTrackIgnorer : (Track) -> Void? { override fun invoke(it: Track) = null }
