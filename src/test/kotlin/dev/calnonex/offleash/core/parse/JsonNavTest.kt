/*
 * Checks duration-text parsing and run-text joining on small inline inputs.
 */
package dev.calnonex.offleash.core.parse

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonNavTest {

    @Test
    fun durationTextParsesOnlyColonShapes() {
        // "1:02:03" is 3600 + 120 + 3 = 3723.
        assertEquals(3723, parseDurationSeconds("1:02:03"))
        // Spaces are trimmed and seconds over 59 are accepted: 60 + 99 = 159.
        assertEquals(159, parseDurationSeconds(" 1:99 "))
        assertNull(parseDurationSeconds("3 min"))
        // A field beyond Int range gives null.
        assertNull(parseDurationSeconds("99999999999:00"))
    }

    @Test
    fun textJoinsRunsAndFallsBackToSimpleText() {
        val node = Json.parseToJsonElement(
            """{"a":{"runs":[{"text":"Song"},{"text":" • "},{"text":"Artist"}]},"b":{"runs":[{}],"simpleText":"Plain"}}"""
        )
        assertEquals("Song • Artist", textOf(node.asObj().obj("a")))
        // The empty run yields no text, so simpleText is used.
        assertEquals("Plain", textOf(node.asObj().obj("b")))
        val segments = segmentsOf(runsOf(node.asObj().obj("a")))
        // Segments leave out the separator run.
        assertEquals(listOf("Song", "Artist"), segments.map { it.text })
    }
}
