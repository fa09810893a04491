/*
 * Loads MapData from text in its line format (CITY, NODE, EDGE, POI, '#' comments), then checks
 * which bad lines it skips, the access edges it adds for POIs off the roads, the nearest-node and
 * snap lookups, the label fallbacks, and that save followed by load returns the same map.
 */
package org.dradeza.maptruth.engine

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapDataTest {
    private fun map(text: String) = MapData().apply { load(text.trimIndent().byteInputStream()) }

    /**
     * Holds one malformed NODE, one EDGE with a non-numeric id, one EDGE to the missing node 9 and
     * one POI with no type.
     */
    private val town = """
        # a comment
        CITY  Testville
        NODE 1 10.0000 20.0000 0 High & Low
        NODE 2 10.0000 20.0010 0 0002
        NODE 3 10.0010 20.0010 0 333
        NODE 4 10.0005 20.0002 2 Corner Cafe
        NODE oops
        EDGE 1 2 0 90 High Street
        EDGE 2 3 111 0
        EDGE x 3 5 0 Bad
        EDGE 1 9 50 0 Ghost Road
        POI 4 cafe Corner Cafe
        POI 3
        """

    @Test
    fun loadSkipsCommentsCrlfAndBadLinesAndDropsEdgesToMissingNodes() {
        val m = map(town.replace("\n", "\r\n"))
        assertEquals("Testville", m.cityName)
        // "NODE oops" is skipped, leaving four nodes.
        assertEquals(4, m.nodeCount)
        // The edge with no name loads with "" as its name, and Corner Cafe's node, which no road
        // touches, gains an "access" edge.
        assertEquals(listOf("High Street", "", "access"), m.edges.map { it.name })
        // The first edge, stored with distance 0, reads back as 1.
        assertEquals(1, m.edges[0].distM)
        // "POI 3" has no type, so only one POI loads.
        assertEquals(1, m.poiCount)
        // With no nodes, the edge can't attach anywhere and the map counts as not loaded.
        assertFalse(map("CITY Empty\nEDGE 1 2 5 0 Road").isLoaded)
    }

    @Test
    fun poiOffTheRoadsGetsOneAccessEdgeToTheNearestRoadNode() {
        val m = map(town)
        val access = m.edges.single { it.name == "access" }
        assertEquals(4 to 1, access.from to access.to)
        m.linkPoisToRoadNetwork()
        // A second link call finds an access edge already in place and adds no duplicate.
        assertEquals(1, m.edges.count { it.name == "access" })
    }

    @Test
    fun nearestNodeAndPoiSnapHonourTheExcludedNode() {
        val m = map(town)
        assertEquals(1, m.nearestNode(10.0, 20.0))
        assertEquals(4, m.nearestNode(10.0, 20.0, exclude = 1))
        // The POI sits on node 4, so it snaps there at 0 m; excluding node 4 moves it to node 1,
        // between 50 and 70 m away.
        assertEquals(Triple(4, "Corner Cafe", 0), m.snapPoiToRoad(1))
        val (node, label, dist) = m.snapPoiToRoad(1, exclude = 4)!!
        assertEquals(1 to "Corner Cafe", node to label)
        assertTrue(dist in 50..70)
        assertEquals(null, m.snapPoiToRoad(2))
    }

    @Test
    fun nodeLabelFallsBackFromNameToRoadToHintToCoordinates() {
        val m = map(town)
        assertEquals("High & Low", m.nodeLabel(1))
        // Digit-only names, such as "0002" and "333", fall back to the road name, then to the
        // hint, then to coordinates with five decimals.
        assertEquals("High Street", m.nodeLabel(2))
        assertEquals("hint", m.nodeLabel(3, "hint"))
        assertEquals("10.00100,20.00100", m.nodeLabel(3))
        assertEquals("Unknown", m.nodeLabel(99))
        assertEquals("far", m.nodeLabel(99, "far"))
    }

    @Test
    fun saveThenLoadGivesTheSameMap() {
        val m = map(town)
        val f = File.createTempFile("map", ".dat").apply { deleteOnExit() }
        m.save(f)
        val back = MapData().apply { assertTrue(load(f)) }
        assertEquals(m.cityName, back.cityName)
        assertEquals(m.nodes, back.nodes)
        assertEquals(m.edges, back.edges)
        assertEquals(m.pois, back.pois)
    }
}
