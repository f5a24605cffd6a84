package dev.calnonex.offleash.playback

import java.time.LocalDate

/**
 * The splash's Halloween retheme, active from Oct 30 through Nov 1 of any year.
 */
internal object HalloweenSplash {
    /**
     * Month values follow java.time's 1-based monthValue (January is 1), so OCTOBER is 10 and
     * NOVEMBER 11; the window is exactly Oct 30, Oct 31 and Nov 1.
     */
    private const val OCTOBER = 10
    private const val NOVEMBER = 11

    /** True if [date] falls within Oct 30 - Nov 1. */
    fun isActiveOn(date: LocalDate): Boolean = isActive(date.monthValue, date.dayOfMonth)

    /** True while today's local date falls in the Oct 30 — Nov 1 window. */
    fun isActiveToday(): Boolean = isActiveOn(LocalDate.now())

    /** The date-window rule, separated from the clock so it is pure (month is 1-based, [OCTOBER] = 10). */
    fun isActive(month: Int, dayOfMonth: Int): Boolean =
        (month == OCTOBER && (dayOfMonth == 30 || dayOfMonth == 31)) ||
            (month == NOVEMBER && dayOfMonth == 1)
}
