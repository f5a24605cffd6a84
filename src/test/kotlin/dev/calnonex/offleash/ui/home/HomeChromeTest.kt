/*
 * Checks that greetingForHour switches at hours 5, 12 and 17 by sampling the hours on each side of
 * every boundary, plus 0 and 23.
 */
package dev.calnonex.offleash.ui.home

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeChromeTest {

    @Test
    fun greetingChangesAtFiveTwelveAndSeventeen() {
        val byHour = listOf(0, 4, 5, 11, 12, 16, 17, 23).map(::greetingForHour)
        assertEquals(
            listOf(
                "Good evening", "Good evening", "Good morning", "Good morning",
                "Good afternoon", "Good afternoon", "Good evening", "Good evening",
            ),
            byHour,
        )
    }
}
