package dev.calnonex.offleash.ui.home

/**
 * Kinds of home shelves, recognized by their displayed title (see [classifyHomeSection]).
 * Unrecognized sections are [OTHER].
 */
enum class HomeSectionKind { LISTEN_AGAIN, FORGOTTEN_FAVORITES, OTHER }
