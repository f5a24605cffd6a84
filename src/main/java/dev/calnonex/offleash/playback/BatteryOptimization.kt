package dev.calnonex.offleash.playback

/**
 * The battery-optimisation card shows while the app is battery-restricted, but only until the
 * owner dismisses it.
 */
internal fun shouldShowBatteryCard(isRestricted: Boolean, dismissed: Boolean): Boolean =
    isRestricted && !dismissed
