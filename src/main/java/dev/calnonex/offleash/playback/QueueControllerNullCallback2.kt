/*
 * Holds a private no-argument singleton function whose invoke always yields null as Void?.
 */
package dev.calnonex.offleash.playback

private object QueueControllerNullCallback2 : () -> Void? { override fun invoke() = null }
