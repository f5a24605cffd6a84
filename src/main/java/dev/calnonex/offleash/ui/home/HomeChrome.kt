package dev.calnonex.offleash.ui.home

import dev.calnonex.offleash.core.model.HomeChip

/**
 * Pure home-screen chrome decisions, kept framework-free so they can be
 * unit-tested without a Compose test runner.
 */
fun greetingForHour(hourOfDay: Int): String = when (hourOfDay) {
    in 5..11 -> "Good morning"
    in 12..16 -> "Good afternoon"
    else -> "Good evening"
}

/**
 * Classifies a home section title into [HomeSectionKind] purely by its title.
 * A section with no title (or an unrecognized one) falls back to [HomeSectionKind.OTHER].
 */
fun classifyHomeSection(title: String?): HomeSectionKind =
    when (title?.trim()?.lowercase()) {
        "listen again" -> HomeSectionKind.LISTEN_AGAIN
        "forgotten favorites", "forgotten favourites" -> HomeSectionKind.FORGOTTEN_FAVORITES
        else -> HomeSectionKind.OTHER
    }

/** Builds the home chrome; the greeting is always shown. */
fun homeChromeState(chips: List<HomeChip>): HomeChromeState = HomeChromeState(showGreeting = true, chips = chips)
