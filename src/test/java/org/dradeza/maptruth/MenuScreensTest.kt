/*
 * Each test reaches one screen from the main menu with the demo loaded (or with no map, for trip
 * history) and checks both the text shown and the SessionState endpoints that the screen changes.
 * ":back" returns to the menu between screens. The ASCII map is checked by where its markers fall
 * rather than by exact drawing.
 */
package org.dradeza.maptruth

import java.io.File
import org.dradeza.maptruth.engine.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The menu's screens, each driven as a person would from the keyboard-mode menu. */
@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {

    /**
     * Every test but the last starts from here: keyboard mode with the demo map, start Main & 1st
     * and end 4th & 5th.
     */
    private fun demo() = AppDriver().start().also { it.run(":tap btnModeKeyboard", "J") }

    private fun topName(app: AppDriver) = app.top!!.javaClass.simpleName

    @Test
    fun asciiMapShowsRouteAndPoisAndTakesKeys() {
        val app = demo()
        val screen = app.run("D", "F")
        // Keeps only the drawn rows between the "(NORTH)" header and the "(SOUTH)" footer.
        val rows = screen.lines().dropWhile { !it.contains("(NORTH)") }.drop(1).takeWhile { !it.contains("(SOUTH)") }
        assertEquals(14, rows.size)
        val s = rows.indexOfFirst { 'S' in it }
        val e = rows.indexOfFirst { 'E' in it }
        // In the demo, the end lies north-east of the start, so E sits on a higher row than S and
        // further right.
        assertTrue("north at the top", e < s && rows[e].indexOf('E') > rows[s].indexOf('S'))
        // '*' marks the route, '@' a POI and 'O' the selected POI.
        assertTrue(rows.any { '*' in it } && rows.any { '@' in it } && rows.any { 'O' in it })
        assertShows(screen, "DemoCity Pharmacy", "sel=1/8")
        assertShows(app.run("+"), "1.25x", "zoom 1.250x")
        assertShows(app.run("-"), "zoom 1x")
        // "0" puts the zoom back to 1x from any level.
        assertShows(app.run("+", "0"), "zoom 1x")
        // "." moves the selection to the next POI and "," moves it back.
        assertShows(app.run("."), "[Hospital] City Medical Center", "sel=2/8")
        assertShows(app.run(","), "[Pharmacy] DemoCity Pharmacy", "sel=1/8")
        // s makes the selected POI's road node, 11, the start.
        assertShows(app.run("s"), "Toast: Start ← DemoCity Pharmacy (on network)")
        assertEquals(11, SessionState.startNd)
        assertShows(app.run(".", "e"), "Toast: End ← Riverside Park (on network)")
        assertEquals(16, SessionState.endNd)
        // From node 11 to the new end, 16, the route is a single segment.
        assertShows(app.run("r"), "Toast: Route recalculated (1 segs).")
        assertShows(app.run("i"), "MAP KEY BINDINGS")
        // i toggles the key list, so a second press hides it.
        assertFalse(app.run("i").contains("MAP KEY BINDINGS"))
        app.run("q")
        assertEquals("MainActivity", topName(app))
    }

    @Test
    fun startAndEndBySearchOrPoiNumber() {
        val app = demo()
        // B followed by a number sets the start from that POI's snapped road node.
        assertShows(app.run("B", "3"), " Set to POI #3 → node 13 (Central Library)")
        assertEquals(13, SessionState.startNd)
        assertShows(app.run(":back", "C", "Street 2"), " Offline matches:\n  1. Street 2", "Auto-selected #1 → node 6")
        assertEquals(6, SessionState.endNd)
        // With several matches listed, the first one is still chosen without asking.
        assertShows(app.run(":back", "C", "Avenue"), "  1. Avenue 1\n  2. Avenue 2", "Auto-selected #1 → node 1")
        assertShows(app.run(":back", "B", "Nowhere Road"), " No matches.")
        // An empty line leaves the search screen with the start unchanged.
        app.run("")
        assertEquals("MainActivity", topName(app))
        assertEquals(13, SessionState.startNd)
        assertShows(app.screen(), "Start: 3rd & 3rd", "End: Main & 1st")
        // Two roads with one name inside the other; "Mill Road" is listed first although its edge
        // comes second in the file, and node 3 is that edge's first node.
        val mill = File(SessionState.mapDir, "mill.dat").apply {
            writeText("NODE 1 0 0 0 A\nNODE 2 0 0.001 0 B\nNODE 3 0.001 0 0 C\nEDGE 1 2 111 90 Old Mill Road\nEDGE 3 1 111 180 Mill Road\n")
        }
        SessionState.loadMap(mill)
        assertShows(app.run("C", "Mill Road"), "  1. Mill Road\n  2. Old Mill Road", "Auto-selected #1 → node 3")
    }

    @Test
    fun poiSearchRanksAndPicks() {
        val app = demo()
        val all = app.run("H")
        // With an empty query, all eight POIs appear, each at 50% relevance.
        assertShows(all, " ID   Type            Name", "    7 Pharmacy        DemoCity Pharmacy            401 m     50%")
        assertEquals(8, all.lines().count { it.endsWith("50%") })
        val lib = app.run("lib")
        assertShows(lib, "    3 Library         Central Library              583 m     90%")
        // Excludes the header line, which also ends in a column titled Rel%.
        assertEquals(1, lib.lines().count { it.endsWith("%") && !it.contains("Rel%") })
        // "lib" leaves only the library listed, yet "2" picks the cafe, so the number is a POI ID
        // and not a row of the filtered list.
        assertShows(app.run("2"), "Toast: End ← The Good Fork Cafe")
        assertEquals(8, SessionState.endNd)
        // An "S" prefix sets the start instead of the end.
        assertShows(app.run("H", "S3"), "Start: 3rd & 3rd", "Toast: Start ← Central Library")
        assertEquals(13, SessionState.startNd)
    }

    @Test
    fun mapFilesAndTripHistory() {
        val app = AppDriver().start()
        app.run(":tap btnModeKeyboard")
        assertShows(app.run("K"), " 1:  (empty)")
        app.run(":back", "J", "D", "B", "Street 2", ":back", "D")
        val trips = app.run("K").lines().filter { it.startsWith(" 1: ") || it.startsWith(" 2: ") }
        assertEquals(2, trips.size)
        assertTrue(trips[0], trips[0].endsWith("| DemoCity | 2nd & 1st → 4th & 5th (6 segs)"))
        assertTrue(trips[1], trips[1].endsWith("| DemoCity | Main & 1st → 4th & 5th (7 segs)"))
        assertShows(app.run(":back", "I"), "mapdata.dat                      DemoCity")
        // Loading a map file clears the start and returns to the menu.
        assertShows(app.run(":item 1"), "Toast: Loaded 20 nodes, 31 edges.", "Start: (not set)")
        assertEquals("MainActivity", topName(app))
    }
}
