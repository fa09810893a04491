/*
 * Checks how SessionState keeps trips.dat: the file is pre-filled with 100 old trips and one short
 * line, a route is computed, and the file and readTrips are read back.
 */
package org.dradeza.maptruth.engine

import org.dradeza.maptruth.AppDriver
import org.dradeza.maptruth.model.RouteMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStateTest {
    @Test
    fun tripsFileKeepsTheNewestHundredAndSkipsShortLines() {
        AppDriver().start()
        SessionState.loadDemo()
        SessionState.tripsFile().writeText(
            (1..100).joinToString("\n") { "2020-01-01|Old|a|b|c|d|$it" } + "\nshort|line\n",
        )
        SessionState.computeRoute(RouteMode.LEAST_TURNS)
        val lines = SessionState.tripsFile().readLines()
        assertEquals(100, lines.size)
        assertEquals("2020-01-01|Old|a|b|c|d|99", lines.last())
        val trips = SessionState.readTrips()
        assertEquals(100, trips.size)
        assertEquals(listOf("DemoCity", "Main & 1st", "4th & 5th", "7"), trips[0].let { listOf(it.city, it.startAddr, it.endName, "${it.segments}") })

        SessionState.tripsFile().writeText("2020-01-01|X|a|b|c|d|many\nonly|five|fields|here|now\n")
        // A non-numeric segment count reads as 0, and the five-field line is skipped.
        assertEquals(listOf(0), SessionState.readTrips().map { it.segments })
    }
}
