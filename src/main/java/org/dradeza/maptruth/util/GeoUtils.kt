/*
 * Turns coordinate pairs into rounded distances and compass bearings using a flat-earth
 * approximation, then into text for directions, turns, distance labels and walking time; the
 * functions share no state.
 */
package org.dradeza.maptruth.util

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt

/** Pure geo math using a flat-earth approximation around the mean latitude. */
object GeoUtils {

    private const val PI = Math.PI
    /**
     * Metres per degree of latitude; longitude degrees are also scaled by the cosine of the mean
     * latitude.
     */
    const val metersPerDegree = 111319.9

    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val dLat = (lat2 - lat1) * metersPerDegree
        val meanLatRad = ((lat1 + lat2) / 2) * PI / 180
        val dLon = (lon2 - lon1) * metersPerDegree * cos(meanLatRad)
        // Adding 0.5 before truncating rounds the non-negative length to the nearest metre.
        return (sqrt(dLat * dLat + dLon * dLon) + 0.5).toInt()
    }

    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val dLat = lat2 - lat1
        val dLon = (lon2 - lon1) * cos(((lat1 + lat2) / 2) * PI / 180)
        // Coincident or near-coincident points return 0 instead of an unstable atan2 angle.
        if (dLat * dLat + dLon * dLon < 1e-24) return 0
        var deg = Math.atan2(dLon, dLat) * 180 / PI
        if (deg < 0) deg += 360
        return deg.toInt() % 360
    }

    fun bearDir(bIn: Int): String {
        val b = ((bIn % 360) + 360) % 360
        return when {
            b < 23 || b >= 337 -> "North"
            b < 68 -> "NorthEast"
            b < 113 -> "East"
            b < 158 -> "SouthEast"
            b < 203 -> "South"
            b < 248 -> "SouthWest"
            b < 293 -> "West"
            else -> "NorthWest"
        }
    }

    fun turnWord(prev: Int, cur: Int): String {
        // The difference is folded into -180..180, so prev 350 and cur 10 gives -340, then 20,
        // which is "Continue".
        var diff = (cur - prev) % 360
        if (diff < 0) diff += 360
        if (diff > 180) diff -= 360
        val a = abs(diff)
        return when {
            a <= 20 -> "Continue"
            diff > 20 && diff <= 80 -> "Bear Right"
            diff > 80 && diff <= 140 -> "Turn Right"
            diff > 140 -> "U-Turn"
            diff < -20 && diff >= -80 -> "Bear Left"
            diff < -80 && diff >= -140 -> "Turn Left"
            else -> "U-Turn"
        }
    }

    fun formatDist(metres: Int, metric: Boolean): String = if (metric) {
        if (metres >= 1000) "%.1f km".format(metres / 1000.0) else "$metres m"
    } else {
        val ft = metres * 3.28084
        if (ft >= 5280) "%.1f mi".format(ft / 5280) else "${ft.toInt()} ft"
    }

    /**
     * Assumes 83 metres per minute, rounded, never below 1; 500 m gives 6.
     */
    fun walkingMinutes(metres: Int): Int = max(1, ((metres / 83.0) + 0.5).toInt())
}
