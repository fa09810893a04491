/*
 * Renders small hand-written maps with AsciiMapRenderer and checks the frame of the grid, the
 * marker drawn where several compete for one cell, a long road clipped to the view, the POI
 * distance line and the empty-map case. render takes the map, start and end node ids, the route
 * path, a 1-based selected POI (0 for none) and a zoom, plus an optional GPS position.
 */
package org.dradeza.maptruth.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AsciiMapRendererTest {
    /**
     * Nodes 1, 2 and 4 form the route's corner; each POI sits on a node, two of them on route
     * nodes.
     */
    private val map = MapData().apply {
        load(
            """
            CITY Grid
            NODE 1 0.000 0.000 0 SW
            NODE 2 0.000 0.010 0 SE
            NODE 3 0.005 0.005 0 Mid
            NODE 4 0.010 0.010 0 NE
            EDGE 1 2 1113 90 South Road
            EDGE 2 4 1113 0 East Road
            POI 2 shop Corner Shop
            POI 3 park Mid Park
            POI 4 cafe End Cafe
            """.trimIndent().byteInputStream(),
        )
    }

    /**
     * Skips the header row and stops at the "(SOUTH)" footer.
     */
    private fun grid(ascii: String) = ascii.lines().drop(1).takeWhile { !it.contains("(SOUTH)") }

    @Test
    fun markersAndTheirPrecedence() {
        val r = AsciiMapRenderer.render(map, 1, 4, listOf(1, 2, 4), hlPoi = 2, zoom = 1.0)
        val rows = grid(r.ascii)
        assertTrue(r.ascii.startsWith("_") && r.ascii.lines()[0].contains("(NORTH)"))
        assertEquals(AsciiMapRenderer.MAPH, rows.size)
        // Each row is MAPW cells wide between two '|' borders.
        assertTrue(rows.all { it.length == AsciiMapRenderer.MAPW + 2 && it.startsWith("|") && it.endsWith("|") })
        val all = rows.joinToString("")
        // The route's corner keeps '*' under the shop, the selected park shows 'O', the cafe on
        // the end node shows 'E', and north (the end) is drawn above the start.
        assertEquals(listOf(1, 1, 1, 0), listOf('S', 'E', 'O', '@').map { c -> all.count { it == c } })
        assertTrue(rows.indexOfFirst { 'E' in it } < rows.indexOfFirst { 'S' in it })
        // The indices are 1-based, as hlPoi = 2 is Mid Park.
        assertEquals(listOf(2, 1, 3), r.visiblePoiIndices)

        // With no selection, Mid Park is drawn as '@' and the other two POIs stay hidden under '*'
        // and 'E'.
        val plain = grid(AsciiMapRenderer.render(map, 1, 4, listOf(1, 2, 4), hlPoi = 0, zoom = 1.0).ascii).joinToString("")
        assertEquals(1, plain.count { it == '@' })

        // A GPS fix on node 1's coordinates draws '>', which hides the 'S' beneath it.
        val gps = AsciiMapRenderer.render(map, 1, 4, listOf(1, 2, 4), 0, 1.0, gpsLat = 0.0, gpsLon = 0.0)
        val g = grid(gps.ascii).joinToString("")
        assertEquals(1, g.count { it == '>' })
        assertFalse("> is drawn over S", g.contains('S'))
    }

    @Test
    fun aRoadFromFarOffIsDrawnWhereItCrossesTheView() {
        val long = MapData().apply {
            load("NODE 1 0 -1 0 W\nNODE 2 0 1 0 E\nNODE 3 0 0 0 Mid\nEDGE 1 2 222000 90 Long Road".byteInputStream())
        }
        // Start node 3 sits mid-road while both road ends lie about a degree away, outside the
        // view.
        val rows = grid(AsciiMapRenderer.render(long, 3, 0, emptyList(), 0, 1.0).ascii)
        assertTrue(rows.joinToString("\n"), rows.any { row -> row.count { it == '-' } > 70 })
    }

    @Test
    fun poiLineWithAStartFromAnotherMapMeasuresFromTheCentre() {
        // Start 9 is not in this map, so the distance is taken from the given point (0.0, 0.01),
        // which is exactly where Corner Shop sits.
        assertEquals(" POI  [shop] Corner Shop  0 m from centre", AsciiMapRenderer.poiDistanceLine(map, 1, 9, 0.0, 0.01, true))
    }

    @Test
    fun noMapDrawsNothing() {
        assertEquals(" (no map)\n", AsciiMapRenderer.render(MapData.empty(), 0, 0, emptyList(), 0, 1.0).ascii)
    }
}
