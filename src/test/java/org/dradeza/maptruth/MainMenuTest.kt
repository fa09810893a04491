/*
 * Checks the main menu in AppDriver: the start banner, touch or keyboard input, the toasts that
 * name what a choice is missing, route logging and saved settings. Input is either a ":tap id"
 * button press or a typed menu key. State carries through SessionState, the trips.dat file in its
 * map directory and the "maptruth" SharedPreferences. A later AppDriver in the same test reads
 * settings saved by an earlier one.
 */
package org.dradeza.maptruth

import android.view.View
import java.io.File
import org.dradeza.maptruth.engine.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    @Test
    fun appStartsOnTheMenuBanner() {
        // The application object Robolectric creates is the app's own MapTruthApp class.
        assertTrue(RuntimeEnvironment.getApplication() is MapTruthApp)
        val app = AppDriver().start()
        assertEquals("MainActivity", app.top!!.javaClass.simpleName)
        assertShows(app.screen(), "MapTruth 2.2.3-android  -  Android edition", "No map loaded. Use [A] download or [J] demo.",
            "  Q. Quit", "TOUCH MODE")
    }

    @Test
    fun touchAndKeyboardModesAreExclusive() {
        val app = AppDriver().start()
        val btn1 = app.top!!.findViewById<View>(R.id.btn1)!!
        // Keyboard mode disables the numbered buttons and drops their "[btnN]" labels from the
        // screen dump.
        assertShows(app.run(":tap btnModeKeyboard"), "Input: KEYBOARD (exclusive)", "[keyboardInput: _]")
        assertFalse(btn1.isEnabled)
        assertFalse(app.screen().contains("[btn1]"))
        assertShows(app.run("J"), "Map: DemoCity")
        // Switching back to touch mode re-enables the buttons and removes the keyboard input
        // field.
        assertShows(app.run(":tap btnModeTouch"), "Input: TOUCH (exclusive)", "[btn1] A. Download / Update Map")
        assertTrue(btn1.isEnabled)
        assertFalse(app.screen().contains("keyboardInput"))
    }

    @Test
    fun menuSaysWhatIsMissingAndQuits() {
        val app = AppDriver().start()
        app.line(":tap btnModeKeyboard").screen()
        // Any letter outside A–N and Q is answered with this toast and nothing else.
        assertShows(app.run("Z"), "Toast: Unknown choice. Use A–N or Q.")
        // Each of these five choices first checks that a map is loaded.
        for (c in listOf("B", "D", "F", "H", "L")) assertShows(app.run(c), "Toast: Load a map first (A / I / J).")
        assertShows(app.run("G"), "Toast: Calculate a route first (D / E / N).")
        // J sets both endpoints but computes no route, so L still refuses to open.
        assertShows(app.run("J", "L"), "Toast: Set END and calculate a route first.")
        // After line("q") the menu closes and the driver reports no open screen.
        app.line("q")
        assertFalse(app.isOpen)
    }

    @Test
    fun demoMapSetsStartAndEnd() {
        // In touch mode, btn10 does what J does in keyboard mode: it loads the demo and sets both
        // endpoints.
        val screen = AppDriver().start().run(":tap btn10")
        assertShows(screen, "Map: DemoCity   Nodes: 20  Edges: 31  POIs: 8", "Start: Main & 1st", "End: 4th & 5th",
            "Toast: Demo loaded. Start=Main & 1st  End=4th & 5th")
    }

    @Test
    fun routesNeedEndpointsAndAreLogged() {
        val app = AppDriver().start()
        app.run(":tap btnModeKeyboard", "J", "I", ":item 1")
        assertShows(app.run("D"), "Toast: Set start and end first.")
        app.run("J")
        // D, E and N use least turns, shortest distance and walking; each appends one line to
        // trips.dat, which is why three lines follow.
        assertShows(app.run("D"), " Route found: 7 segments (least turns).", "Toast: Route found: 7 segments (least turns).")
        assertShows(app.run("E"), " Route found: 7 segments, ~1.4 km.")
        assertShows(app.run("N"), " Walking: 1.4 km (~17 min), 7 segs.", "Toast: Walking: 1.4 km (~17 min), 7 segs.")
        val trips = File(SessionState.mapDir, "trips.dat").readLines()
        assertEquals(3, trips.size)
        // Each trip line ends with the city, the start and end labels and the segment count, 7
        // here.
        assertTrue(trips[0], trips[0].endsWith("|DemoCity|Main & 1st|Main & 1st|4th & 5th|4th & 5th|7"))
    }

    @Test
    fun directionsListTheWalkingRoute() {
        val app = AppDriver().start()
        app.run(":tap btnModeKeyboard", "J", "N")
        // The seven demo segments merge into two steps, one per road.
        assertShows(app.run("G"), " Mode: Walking", "   1. Head North on Avenue 1 (600 m) [2 intersect.]",
            "   2. Turn Right on Street 4 (848 m) [3 intersect.]", " Total: 1.4 km", " Walking time: approx 17 min",
            " Arrive at: 4th & 5th")
        app.run(":tap btnBack")
        assertEquals("MainActivity", app.top!!.javaClass.simpleName)
    }

    @Test
    fun settingsAreSavedShownAndHoldOnTheNextStart() {
        val app = AppDriver().start()
        // btn13 opens settings, which start at metric units, touch input and a 60 m off-route
        // threshold.
        assertShows(app.run(":tap btn13"), "[btnMetric] Metric (on)", "[btnTouch] Touch (on)", "[editOffRoute: 60]")
        assertShows(app.run(":tap btnImperial", ":tap btnKeyboard", "500", ":tap btnSave"), "Units: Imperial", "Input: KEYBOARD")
        val prefs = app.top!!.getSharedPreferences("maptruth", 0)
        // A typed 500 is stored as 300.
        assertEquals(300, prefs.getInt("off_route_m", 0))
        assertEquals("imperial", prefs.getString("units", null))
        assertEquals("keyboard", prefs.getString("input_mode", null))
        app.run("M", "5", ":tap btnSave")
        // A typed 5 is stored as 20.
        assertEquals(20, prefs.getInt("off_route_m", 0))
        assertShows(app.run("M"), "[btnImperial] Imperial (on)", "[btnKeyboard] Keyboard (on)", "[editOffRoute: 20]")
        // A fresh start reads the stored settings, so the menu opens in keyboard mode with
        // imperial units.
        assertShows(AppDriver().start().screen(), "Units: Imperial", "Input: KEYBOARD", "[keyboardInput: _]")
    }
}
