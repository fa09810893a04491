package org.dradeza.maptruth

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import org.dradeza.maptruth.engine.MapDownloadService
import org.dradeza.maptruth.engine.SessionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.OsmStandIn

/** Menu A against the OpenStreetMap stand-in, through DownloadMapActivity and MapDownloadService. */
@RunWith(RobolectricTestRunner::class)
class DownloadMapTest {
    private lateinit var osm: OsmStandIn
    private val saved = listOf("maptruth.nominatim", "maptruth.overpass").associateWith { System.getProperty(it) }

    @Before
    fun serve() {
        osm = OsmStandIn.start(0, File("stubs/standin/fernvale.osm"))
        System.setProperty("maptruth.nominatim", osm.baseUrl() + "/search")
        System.setProperty("maptruth.overpass", osm.baseUrl() + "/api/interpreter")
    }

    @After
    fun stop() {
        osm.stop()
        saved.forEach { (k, v) -> System.setProperty(k, v) }
    }


    private fun menu() = AppDriver().start().also { it.run(":tap btnModeKeyboard") }

    @Test
    fun downloadsTheTownFromTheMenu() {
        val app = menu()
        assertShows(app.run("A", "Fernvale"), "   1. Fernvale, Stand-in County", "[boundary/administrative] bbox≈0.04°×0.07°",
            "[inputField: 1:4]")
        assertShows(app.run("9:1"), "Toast: Invalid pick")
        assertShows(app.run("1:6"), "Toast: Level must be 1–5")
        assertShows(app.run("1:1"), "Mode: radius 7500m", "MB", "Download complete: Fernvale",
            "Loaded 56 nodes, 49 edges, 12 POIs.", "100%", "Toast: Map loaded.")
        assertTrue(File(SessionState.mapDir, "Fernvale.dat").isFile)
        val notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val done = notes.getNotification(MapDownloadService.NOTIF_DONE_ID)
        assertEquals("MapTruth — download done", done.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notes.getNotification(MapDownloadService.NOTIF_ID) != null)
        assertShows(app.run(":back", "A"), " Last download finished:", " Download complete: Fernvale", " File: Fernvale.dat")
        assertShows(app.run(":back"), "Map: Fernvale   Nodes: 56  Edges: 49  POIs: 12")
    }

    @Test
    fun eachLevelGivesItsOwnMap() {
        val counts = (1..5).map { level ->
            val screen = menu().run("A", "Fernvale", "1:$level")
            if (level >= 4) assertShows(screen, "Mode: place bbox")
            if (level == 5) assertShows(screen, "Mode: place bbox (tiled)", "Tile 1/1")
            Regex("Loaded (\\d+) nodes, (\\d+) edges, (\\d+) POIs").find(screen)!!.value
        }
        assertEquals(counts.toString(), 5, counts.toSet().size)
    }

    @Test
    fun unknownPlacesAndAGoneServer() {
        val app = menu()
        assertShows(app.run("A", "Atlantis"), " No results.")
        app.run(":back", "A", "Fernvale")
        osm.stop()
        assertShows(app.run("1:1"), "Download failed for Fernvale", "Try a smaller level or different place.", "[btnPrimary] Download\n")
    }

    @Test
    fun destinationByPlaceName() {
        val app = menu()
        app.run("A", "Fernvale", "1:1", ":back")
        assertShows(app.run("C", "Fernvale"), " Geocoded: 46.2, 8.305", " Nearest: High Street  snap 0 m", "Toast: Set.")
        assertEquals("High Street", SessionState.endLabel())
    }
}
