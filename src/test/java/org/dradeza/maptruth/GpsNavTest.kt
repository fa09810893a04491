/*
 * Drives the GPS navigation screen (menu key L) through AppDriver, feeding it ":gps lat lon" lines
 * built from demo-map node coordinates and then checking the screen text and SessionState. Each
 * test switches to keyboard mode, loads the demo with J and routes with E before pressing L,
 * because L needs a calculated route.
 */
package org.dradeza.maptruth

import org.dradeza.maptruth.engine.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Menu L: fixes from the device's GPS reach GpsNavActivity through the platform's LocationManager. */
@RunWith(RobolectricTestRunner::class)
class GpsNavTest {

    /**
     * Adds eastM / 96,200 degrees to the node's longitude, so gps(6, 150.0) sits about 0.00156°
     * east of node 6.
     */
    private fun gps(node: Int, eastM: Double = 0.0) =
        SessionState.map.nodes[node].let { ":gps ${it.lat} ${it.lon + eastM / 96_200.0}" }

    @Test
    fun navigatesReroutesAndArrives() {
        val app = AppDriver().start()
        app.run(":tap btnModeKeyboard", "J", "E")
        val route = SessionState.route
        assertShows(app.run("L"), "Acquiring GPS fix…")
        assertShows(app.run(gps(1)), "Head North on Avenue 1", "In 600 m  |  Remaining 1.4 km  |  Step 1/2  |  ON ROUTE", ">")
        // Two far fixes only count up; the third far fix, at node 12, triggers the recalibration.
        assertShows(app.run(gps(6, 150.0)), "Off route (1/3)", "OFF ROUTE")
        assertShows(app.run(gps(11, 150.0)), "Off route (2/3)")
        assertShows(app.run(gps(12, 20.0)), "Toast: Directions recalibrated (missed turn / off route).")
        // A reroute puts a new RouteResult object into SessionState, starting from the node
        // nearest the fix.
        assertNotSame(route, SessionState.route)
        assertEquals(12, SessionState.route!!.path.first())
        assertShows(app.run(gps(20, 10.0)), "Arrived at destination", "Toast: Arrived!")
        app.run("q")
        assertEquals("MainActivity", app.top!!.javaClass.simpleName)
    }

    @Test
    fun keysAndTheSavedThreshold() {
        val app = AppDriver().start()
        // Saves an off-route threshold of 200 before the route exists, so the next screen picks it
        // up.
        app.run(":tap btnModeKeyboard", "M", "200", ":tap btnSave", "J", "E")
        // Before any fix arrives, r has no position to reroute from.
        assertShows(app.run("L", "r"), "Toast: No GPS fix yet.")
        // Under the 200 m threshold, a fix 100 east of node 6 still counts as on route.
        assertShows(app.run(gps(6, 100.0)), "ON ROUTE", "threshold 200m")
        assertShows(app.run("r"), "Toast: Manual reroute from GPS position.")
        assertEquals(6, SessionState.startNd)
        assertEquals(6, SessionState.route!!.path.first())
        assertShows(app.run("c"), "MapTruth GPS Nav [DemoCity]")
        app.run("q")
        assertFalse(app.screen().contains("GpsNav"))
    }
}
