package dev.calnonex.offleash.ui

/** Position, size and twinkle of a single star. */
private class StarSpec(
    val x: Float, val y: Float, val radius: Float, val twinkle: Float,
)
