/*
 * Feeds Overpass-style JSON to MapDownloader.parseOverpassToDat and reads the .dat file it writes
 * back through MapData. The parse tests cover repeated elements, gaps in ways, POI naming and
 * rejected input. The tile test runs downloadPlaceBbox against the local OsmStandIn server, once
 * as one request and once split into tiles, and compares the two maps.
 */
package org.dradeza.maptruth.engine

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.OsmStandIn

class MapDownloaderTest {
    /**
     * Each test gets its own directory, which cleanUp deletes afterwards.
     */
    private val dir = Files.createTempDirectory("maps").toFile()

    @After
    fun cleanUp() { dir.deleteRecursively() }

    private fun load(f: File) = MapData().apply { assertTrue(load(f)) }

    @Test
    fun parseKeepsRepeatsOnceBridgesGapsAndNamesWhatHasNoName() {
        val node = """{"type":"node","id":1,"lat":10.0,"lon":20.0}"""
        val way = """{"type":"way","id":10,"nodes":[1,99,2],"tags":{"highway":"residential","name":"Elm St"}}"""
        // Node 1 and way 10 appear twice each, and way 10 lists node 99, which no element defines.
        val json = """{"elements":[$node,$node,
            {"type":"node","id":2,"lat":10.001,"lon":20.0,"tags":{"amenity":"cafe","name":"Cafe"}},
            {"type":"node","id":3,"lat":10.002,"lon":20.0,"tags":{"leisure":"pitch"}},
            $way,$way,
            {"type":"way","id":20,"center":{"lat":10.0,"lon":20.001},"tags":{"leisure":"park","name":"Park"}},
            {"type":"way","id":30,"center":{"lat":10.0,"lon":20.002},"tags":{"tourism":"museum"}}]}"""
        val f = File(dir, "t.dat")
        assertTrue(MapDownloader.parseOverpassToDat(json, f, "Testville"))
        val m = load(f)
        assertEquals("Testville", m.cityName)
        // An unnamed node takes its id as its name, while an unnamed POI way takes its tag value;
        // the pitch node loads as a node, not as a POI.
        assertEquals(listOf("1", "Cafe", "3", "Park", "museum"), m.nodes.drop(1).map { it.name })
        // Ways with a centre become nodes whose id is the way id negated.
        assertEquals(listOf("-20", "-30"), m.nodes.drop(4).map { it.id })
        val road = m.edges.filter { it.name == "Elm St" }
        // Missing node 99 is bridged by one 1→2 edge, and the repeated way adds no second copy.
        assertEquals(listOf(1 to 2), road.map { it.from to it.to })
        // 0.001° of latitude gives 111 m.
        assertEquals(111, road[0].distM)
        assertEquals(listOf("cafe" to "Cafe", "park" to "Park", "museum" to "museum"), m.pois.map { it.typ to it.name })
    }

    @Test
    fun noElementsGiveNoMap() {
        val f = File(dir, "none.dat")
        assertFalse(MapDownloader.parseOverpassToDat("""{"elements":[]}""", f, "X"))
        assertFalse(MapDownloader.parseOverpassToDat("not json", f, "X"))
        // Neither call leaves a file behind.
        assertFalse(f.exists())
    }

    @Test
    fun tilesGiveTheSameMapAsOneRequest() {
        val osm = OsmStandIn.start(0, File("stubs/standin/fernvale.osm"))
        // Holds the previous property so the finally block can restore it for other tests.
        val old = System.getProperty("maptruth.overpass")
        System.setProperty("maptruth.overpass", osm.baseUrl() + "/api/interpreter")
        try {
            val box = doubleArrayOf(46.0, 46.4, 8.25, 8.35)
            val one = File(dir, "one.dat")
            val tiled = File(dir, "tiled.dat")
            val progress = ArrayList<String>()
            assertTrue(MapDownloader.downloadPlaceBbox("Fernvale", box, one, RoadDetail.FULL))
            // forceTile splits the box even when one request would do, and progress messages reach
            // the callback.
            assertTrue(MapDownloader.downloadPlaceBbox("Fernvale", box, tiled, RoadDetail.FULL, forceTile = true) { progress.add(it.message) })
            assertTrue(progress.toString(), progress.contains("Tiled download: 2×1 = 2 tiles (full streets + all POIs)"))
            val a = load(one)
            val b = load(tiled)
            assertEquals(listOf(a.nodeCount, a.edgeCount, a.poiCount), listOf(b.nodeCount, b.edgeCount, b.poiCount))
            // Nodes that tiles share, or that repeat across tiles, end up once, giving the same
            // counts and node ids.
            assertEquals(a.nodes.map { it.id }.toSet(), b.nodes.map { it.id }.toSet())
        } finally {
            System.setProperty("maptruth.overpass", old)
            osm.stop()
        }
    }
}
