/*
 * Pairs the home feed's sections with its list of chips.
 */
package dev.calnonex.offleash.core.model

data class HomeFeed(
    val sections: List<Section>,
    val chips: List<HomeChip>,
)
