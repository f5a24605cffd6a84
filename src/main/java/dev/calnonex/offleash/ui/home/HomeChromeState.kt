package dev.calnonex.offleash.ui.home

import dev.calnonex.offleash.core.model.HomeChip

/** The home-screen chrome — a greeting header and a chip row above the shelves. */
data class HomeChromeState(
    val showGreeting: Boolean,
    val chips: List<HomeChip>,
)
