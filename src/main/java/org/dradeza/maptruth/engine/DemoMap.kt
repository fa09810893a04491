/*
 * Writes a fixed demo street network to a line-based text file: a comment line and CITY header,
 * one NODE line per grid intersection, EDGE lines joining horizontal and vertical neighbours, then
 * POI lines. Node coordinates are stored in a map while NODE lines are written, and dist reads
 * them back, so nodes must be written before any edge.
 */
package org.dradeza.maptruth.engine

import java.io.File
import java.io.PrintWriter
import kotlin.math.cos
import kotlin.math.sqrt
import org.dradeza.maptruth.util.GeoUtils

/**
 * A small demo street network, tagged with the city name "DemoCity".
 *
 * Layout: a 5x4 grid of intersections (20 nodes), numbered row-major from 1.
 */
object DemoMap {

    /** Builds the demo map into [file]. Returns (minVertexId, maxVertexId). */
    fun writeTo(file: File): Pair<Int, Int> {
        file.parentFile?.mkdirs()
        val cols = 5
        val rows = 4
        val baseLat = 30.2600
        val baseLon = -97.7400
        val dLat = 0.0018
        val dLon = 0.0022

        // Example: idx(1, 2) = 1 * 5 + 2 + 1 = 8, and idx(3, 4) = 20.
        fun idx(r: Int, c: Int) = r * cols + c + 1 // 1..20, row-major

        val coord = HashMap<Int, Pair<Double, Double>>()
        val poiPoints = listOf(
            idx(0, 2) to ("Hospital" to "City Medical Center"),
            idx(1, 2) to ("Restaurant" to "The Good Fork Cafe"),
            idx(2, 2) to ("Library" to "Central Library"),
            idx(3, 2) to ("School" to "North High School"),
            idx(0, 4) to ("Gas" to "Quick Fill Station"),
            idx(3, 0) to ("Park" to "Riverside Park"),
            idx(2, 0) to ("Pharmacy" to "DemoCity Pharmacy"),
            idx(3, 4) to ("Hotel" to "Travelers Inn")
        )

        PrintWriter(file.bufferedWriter()).use { w ->
            w.println("# MapTruth map data")
            w.println("CITY DemoCity")
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val id = idx(r, c)
                    val lat = baseLat + r * dLat
                    val lon = baseLon + c * dLon
                    // Stored for the edge loops; dist uses getValue, which throws for an id never
                    // stored here.
                    coord[id] = lat to lon
                    val name = when (id) { 1 -> "Main & 1st"; 3 -> "Main & 3rd"; 5 -> "Main & 5th"
                        6 -> "2nd & 1st"; 8 -> "2nd & 3rd"; 11 -> "3rd & 1st"; 13 -> "3rd & 3rd"
                        16 -> "4th & 1st"; 20 -> "4th & 5th"; else -> "Node$id" }
                    // The name goes last because it may contain spaces.
                    w.println("NODE $id $lat $lon 0 $name")
                }
            }
            // horizontal streets
            for (r in 0 until rows) {
                // Runs cols - 1 times per row, giving 4 edges per row and 16 horizontal edges in
                // all.
                for (c in 0 until cols - 1) {
                    val a = idx(r, c); val b = idx(r, c + 1)
                    w.println("EDGE $a $b ${dist(coord, a, b)} 90 Street ${r + 1}")
                }
            }
            // vertical streets
            for (r in 0 until rows - 1) {
                // Runs rows - 1 times per column, giving 15 vertical edges.
                for (c in 0 until cols) {
                    val a = idx(r, c); val b = idx(r + 1, c)
                    w.println("EDGE $a $b ${dist(coord, a, b)} 0 Avenue ${c + 1}")
                }
            }
            for ((node, pair) in poiPoints) {
                val (type, name) = pair
                w.println("POI $node $type $name")
            }
        }
        // The maximum id is idx(3, 4) = 20.
        return 1 to idx(rows - 1, cols - 1)
    }

    /** Approximate distance in metres between two nodes, at least 1. */
    private fun dist(coord: HashMap<Int, Pair<Double, Double>>, a: Int, b: Int): Int {
        val (lat1, lon1) = coord.getValue(a)
        val (lat2, lon2) = coord.getValue(b)
        // This is the mean latitude in radians. The cosine on the next lines shrinks the east-west
        // span, because a degree of longitude gets shorter away from the equator.
        val mLat = (lat1 + lat2) / 2.0 * Math.PI / 180.0
        val dy = (lat2 - lat1) * GeoUtils.metersPerDegree
        val dx = (lon2 - lon1) * GeoUtils.metersPerDegree * cos(mLat)
        // Adding 0.5 before toInt rounds positive lengths to the nearest metre. The floor keeps
        // every edge at least 1.
        return maxOf(1, (sqrt(dx * dx + dy * dy) + 0.5).toInt())
    }
}
