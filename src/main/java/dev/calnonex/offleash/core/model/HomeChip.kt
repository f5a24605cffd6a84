/*
 * Describes a home chip by its label, browse id and optional params.
 */
package dev.calnonex.offleash.core.model

data class HomeChip(
    val label: String,
    val browseId: String,
    val params: String?,
)
