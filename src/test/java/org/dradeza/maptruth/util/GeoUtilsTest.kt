/*
 * Pins GeoUtils values at their edges: the turn word for each change of bearing, bearings and
 * compass names, and distance, its formatting and walking time.
 */
package org.dradeza.maptruth.util

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoUtilsTest {
    @Test
    fun turnWordsChangeAtTheirBoundaries() {
        // From 0 the words change as follows: up to 20 Continue, 21–80 Bear Right, 81–140 Turn
        // Right, 141–219 U-Turn, 220–279 Turn Left, 280–339 Bear Left, 340 Continue.
        val words = listOf(20, 21, 80, 81, 140, 141, 180, 219, 220, 279, 280, 339, 340)
            .map { GeoUtils.turnWord(0, it) }
        assertEquals(
            listOf("Continue", "Bear Right", "Bear Right", "Turn Right", "Turn Right", "U-Turn", "U-Turn",
                "U-Turn", "Turn Left", "Turn Left", "Bear Left", "Bear Left", "Continue"),
            words,
        )
        // From 350 to 10 the change wraps to +20, so the result is Continue.
        assertEquals("Continue", GeoUtils.turnWord(350, 10))
        // From 10 to 280 is 270 degrees, which falls in the Turn Left range.
        assertEquals("Turn Left", GeoUtils.turnWord(10, 280))
    }

    @Test
    fun bearingsAndCompassWords() {
        assertEquals(0, GeoUtils.bearing(10.0, 20.0, 10.01, 20.0))
        assertEquals(90, GeoUtils.bearing(10.0, 20.0, 10.0, 20.01))
        assertEquals(180, GeoUtils.bearing(10.01, 20.0, 10.0, 20.0))
        // Two identical points give a bearing of 0.
        assertEquals(0, GeoUtils.bearing(10.0, 20.0, 10.0, 20.0))
        // The compass names change between 22 and 23 and between 336 and 337, and -10 counts as
        // North.
        assertEquals(
            listOf("North", "NorthEast", "East", "SouthWest", "NorthWest", "North", "North"),
            listOf(22, 23, 112, 247, 336, 337, -10).map { GeoUtils.bearDir(it) },
        )
    }

    @Test
    fun distancesAndWalkingTime() {
        assertEquals(111, GeoUtils.distanceM(0.0, 0.0, 0.001, 0.0))
        assertEquals(listOf("999 m", "1.0 km", "2.5 km"), listOf(999, 1000, 2500).map { GeoUtils.formatDist(it, true) })
        assertEquals(listOf("328 ft", "1.0 mi"), listOf(100, 1610).map { GeoUtils.formatDist(it, false) })
        // A walk of 0 m still counts as 1 minute; 1000 m takes 12.
        assertEquals(listOf(1, 1, 3, 12), listOf(0, 41, 250, 1000).map { GeoUtils.walkingMinutes(it) })
    }
}
