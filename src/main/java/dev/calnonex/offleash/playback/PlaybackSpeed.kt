/*
 * Normalizes playback speeds into the 0.5–2.0 range, snaps them to preset steps and formats them;
 * nearestSpeedStep reuses playbackParametersFor, so invalid input is handled the same way in both.
 */
package dev.calnonex.offleash.playback

import kotlin.math.abs

const val MIN_PLAYBACK_SPEED = 0.5f
const val MAX_PLAYBACK_SPEED = 2.0f

val PLAYBACK_SPEED_STEPS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

fun playbackParametersFor(
    speed: Float,
    preservePitch: Boolean,
): SpeedPitch {
    // NaN, zero or negative speeds fall back to 1f, and 3.0 clamps to 2.0.
    val normalized =
        speed
            .takeUnless { it.isNaN() || it <= 0f }
            ?.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
            ?: 1f
    return SpeedPitch(
        speed = normalized,
        pitch = normalized.takeIf { !preservePitch } ?: 1f,
    )
}

fun nearestSpeedStep(speed: Float): Float {
    val normalized = playbackParametersFor(speed = speed, preservePitch = true).speed
    // minBy keeps the first tie, so 0.625 snaps to 0.5.
    return PLAYBACK_SPEED_STEPS.minBy { abs(it - normalized) }
}

fun formatPlaybackSpeed(speed: Float): String {
    val whole = speed.toInt()
    val value =
        if (speed == whole.toFloat()) {
            whole.toString()
        } else {
            speed.toString().trimEnd('0').trimEnd(*charArrayOf())
        }
    return "${value}"
}
