/*
 * Checks map downloads end to end against an OsmStandIn server loaded from fernvale.osm. Before
 * each test the two maptruth.* system properties point at its search and interpreter paths, and
 * afterwards the server stops and the properties get their earlier values back. Most tests type
 * menu lines through AppDriver and compare screen text. Two drive DownloadMapActivity,
 * MapDownloadCoordinator and MapDownloadService directly to control timing. Results land in
 * SessionState, so later steps read the downloaded map, such as the main screen's map line and the
 * destination search.
 */
package org.dradeza.maptruth

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.CountDownLatch
import org.dradeza.maptruth.engine.DownloadProgress
import org.dradeza.maptruth.engine.MapDownloadCoordinator
import org.dradeza.maptruth.engine.MapDownloadService
import org.dradeza.maptruth.engine.RoadDetail
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.ui.DownloadMapActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.OsmStandIn

/** Menu A against the OpenStreetMap stand-in, through DownloadMapActivity and MapDownloadService. */
@RunWith(RobolectricTestRunner::class)
class DownloadMapTest {
    private lateinit var osm: OsmStandIn
    /**
     * Captured when the test instance is built, before serve overwrites the properties.
     */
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


    /** A radius download of Fernvale, as menu A would start it. */
    private val job = MapDownloadCoordinator.Job("Fernvale", File("target/Fernvale.dat"), 1, 46.2, 8.305, null, RoadDetail.FULL, false, 7500)

    /**
     * A fresh session on each call, switched to keyboard input so plain lines such as "A" go into
     * the main screen's text field.
     */
    private fun menu() = AppDriver().start().also { it.run(":tap btnModeKeyboard") }

    @Test
    fun downloadsTheTownFromTheMenu() {
        val app = menu()
        assertShows(app.run("A", "Fernvale"), "   1. Fernvale, Stand-in County", "[boundary/administrative] bbox≈0.04°×0.07°",
            "[inputField: 1:4]")
        // Picks are typed as row:level. "9:1" names a row the one-result list lacks, and "1:6" a
        // level outside 1 to 5, so each is refused with a toast. "1:1" takes row 1 at level 1, a
        // radius download.
        assertShows(app.run("9:1"), "Toast: Invalid pick")
        assertShows(app.run("1:6"), "Toast: Level must be 1–5")
        assertShows(app.run("1:1"), "Mode: radius 7500m", "MB", "Download complete: Fernvale",
            "Loaded 56 nodes, 49 edges, 12 POIs.", "100%", "Toast: Map loaded.")
        // The map file is written under SessionState.mapDir. The service leaves both the done
        // notification, checked by its title, and the one under NOTIF_ID.
        assertTrue(File(SessionState.mapDir, "Fernvale.dat").isFile)
        val notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val done = notes.getNotification(MapDownloadService.NOTIF_DONE_ID)
        assertEquals("MapTruth — download done", done.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notes.getNotification(MapDownloadService.NOTIF_ID) != null)
        // Reopening menu A shows the last result, and back on the main screen the map line carries
        // the loaded counts.
        assertShows(app.run(":back", "A"), " Last download finished:", " Download complete: Fernvale", " File: Fernvale.dat")
        assertShows(app.run(":back"), "Map: Fernvale   Nodes: 56  Edges: 49  POIs: 12")
    }

    @Test
    fun eachLevelGivesItsOwnMap() {
        // One fresh session per level. Levels 4 and 5 switch to a place bounding box, with level 5
        // tiled into a single tile here. The set-size check requires all five "Loaded" lines to
        // differ.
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
        // The server stops after the geocode and before the download, so only the download fails.
        // The "\n" straight after "Download" shows the button is enabled again, since screen would
        // add " (disabled)" otherwise.
        osm.stop()
        assertShows(app.run("1:1"), "Download failed for Fernvale", "Try a smaller level or different place.", "[btnPrimary] Download\n")
    }

    @Test
    fun aDownloadThatFailsWhileTheScreenIsAwayShowsOnReturn() {
        // Starts a job without the service and lets the screen stop before the result arrives.
        MapDownloadCoordinator.begin(job)
        val screen = Robolectric.buildActivity(DownloadMapActivity::class.java).setup().pause().stop()
        MapDownloadCoordinator.finish(MapDownloadCoordinator.Result(false, "Download failed for Fernvale", job.outFile, "Fernvale"))
        val act = screen.restart().resume().get()
        val primary = act.findViewById<Button>(R.id.btnPrimary)!!
        // A failure recorded while the activity was stopped must show on resume, with the form
        // back at its Geocode step.
        assertEquals("Geocode", primary.text)
        act.findViewById<EditText>(R.id.inputField)!!.setText("Fernvale")
        primary.performClick()
        // Geocoding runs off the main thread, so this polls while the button stays disabled: up to
        // 500 rounds of a 10 ms sleep plus a main looper idle, about five seconds at most.
        repeat(500) { if (!primary.isEnabled) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertShows(act.findViewById<TextView>(R.id.resultText)!!.text.toString(), "1. Fernvale, Stand-in County")
    }

    @Test
    fun stopEndsARunningDownloadAndASecondStartLeavesIt() {
        val ctx = RuntimeEnvironment.getApplication()
        // Deleted first so the final existence check cannot be decided by a file left by an
        // earlier test.
        job.outFile.delete()
        val reached = CountDownLatch(1)
        val go = CountDownLatch(1)
        // Blocks the download thread at its first progress report until go opens, so the stop
        // arrives mid-run. After that first report reached is 0, and the listener does nothing.
        val hold: (DownloadProgress) -> Unit = {
            if (Thread.currentThread().name == "MapTruth-Download" && reached.count > 0) { reached.countDown(); while (go.count > 0) Thread.yield() }
        }
        MapDownloadCoordinator.addProgressListener(hold)
        MapDownloadService.start(ctx, job)
        // The service is built by hand with start ID 1, and the later commands reuse it with IDs 2
        // and 3.
        val service = Robolectric.buildService(MapDownloadService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
        reached.await()
        // A second start, changed by copy only in cityLabel, arrives while Fernvale runs and must
        // leave the current job unchanged.
        MapDownloadService.start(ctx, job.copy(cityLabel = "Oakridge"))
        service.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 2)
        assertEquals("Fernvale", MapDownloadCoordinator.currentJob?.cityLabel)
        service.withIntent(Intent(MapDownloadService.ACTION_STOP)).startCommand(0, 3)
        go.countDown()
        // Waits up to 60 s for the download thread to end before reading the final state.
        Thread.getAllStackTraces().keys.filter { it.name == "MapTruth-Download" }.forEach { it.join(60_000) }
        // Removed so the coordinator's listeners are as before for later tests.
        MapDownloadCoordinator.removeProgressListener(hold)
        assertFalse(MapDownloadCoordinator.isRunning)
        assertEquals("Error: Download stopped", MapDownloadCoordinator.lastResult?.message)
        assertFalse(job.outFile.exists())
    }

    @Test
    fun destinationByPlaceName() {
        val app = menu()
        app.run("A", "Fernvale", "1:1", ":back")
        // Searching a destination by name geocodes Fernvale, snaps it to the nearest road of the
        // downloaded map, and sets that road as the end.
        assertShows(app.run("C", "Fernvale"), " Geocoded: 46.2, 8.305", " Nearest: High Street  snap 0 m", "Toast: Set.")
        assertEquals("High Street", SessionState.endLabel())
    }
}
