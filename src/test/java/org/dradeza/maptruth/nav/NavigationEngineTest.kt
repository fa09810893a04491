/*
 * Drives NavigationEngine with fixes placed on demo-map nodes, optionally shifted east, and
 * records each NavStatus and each rerouted RouteResult through its two callbacks. The tests follow
 * progress along the route, the count of consecutive far fixes and its reset, the reroute that the
 * third far fix triggers, and the arrival state that later fixes can't leave.
 */
package org.dradeza.maptruth.nav

import java.io.File
import org.dradeza.maptruth.engine.DemoMap
import org.dradeza.maptruth.engine.MapData
import org.dradeza.maptruth.model.NavStatus
import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.model.RouteResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationEngineTest {
    /**
     * The demo map is written to a temporary file and loaded from it.
     */
    private val map = MapData().apply {
        val f = File.createTempFile("demo", ".dat").apply { deleteOnExit() }
        DemoMap.writeTo(f)
        load(f)
    }

    /** North up Avenue 1 (nodes 1, 6, 11, 16), then east along Street 4 to node 20. */
    private val route = RouteResult(listOf(1, 6, 11, 16, 17, 18, 19, 20), 1448, RouteMode.SHORTEST)
    private val statuses = ArrayList<NavStatus>()
    private val reroutes = ArrayList<RouteResult>()
    private val engine = NavigationEngine(map, route, 20, RouteMode.SHORTEST).apply {
        onStatus = { statuses.add(it) }
        onRouteRecalculated = { reroutes.add(it) }
    }

    /**
     * Each fix produces a status through onStatus; the helper returns the newest one.
     */
    private fun at(node: Int, eastM: Double = 0.0): NavStatus {
        val n = map.nodes[node]
        engine.updateLocation(n.lat, n.lon + eastM / 96_200.0)
        return statuses.last()
    }

    @Test
    fun progressAlongThePath() {
        val first = at(1)
        assertEquals(listOf("Head North", "Avenue 1", 1, 2), listOf(first.instruction, first.road, first.stepIndex, first.totalSteps))
        assertTrue(first.onRoute)
        // The first step runs all of Avenue 1, from node 1 to node 16: 600 m.
        assertEquals(600, first.distToManeuverM)
        val later = at(17)
        assertEquals(listOf("Turn Right", "Street 4", 2), listOf(later.instruction, later.road, later.stepIndex))
        assertTrue(later.distRemainingM < first.distRemainingM)
    }

    @Test
    fun farFixesCountUpAndANearFixResetsThem() {
        at(1)
        assertEquals("Off route (1/3) — return to route", at(6, 150.0).instruction)
        assertFalse(statuses.last().onRoute)
        assertEquals("Off route (2/3) — return to route", at(6, 150.0).instruction)
        // One fix near the route resets the count, so the next far fix reads 1/3 again.
        assertTrue(at(6, 20.0).onRoute)
        assertEquals("Off route (1/3) — return to route", at(6, 150.0).instruction)
        assertTrue(reroutes.isEmpty())
    }

    @Test
    fun thirdFarFixReroutesFromTheNearestNode() {
        at(1)
        // Node 7 is off the route, so each of these three fixes counts as far.
        repeat(3) { at(7, 30.0) }
        assertEquals(1, reroutes.size)
        // The new route starts at node 7, the node nearest the fix, and still ends at 20.
        assertEquals(7, reroutes[0].path.first())
        assertEquals(20, reroutes[0].path.last())
        assertEquals(reroutes[0], engine.currentRoute())
        assertTrue(statuses.last().instruction, statuses.last().instruction.startsWith("Recalibrated: "))
        // After a reroute, the engine measures fixes against the new path.
        assertTrue(at(reroutes[0].path[1]).onRoute)
    }

    @Test
    fun arrivalStays() {
        val arrived = at(20, 20.0)
        assertTrue(arrived.arrived)
        assertEquals("Arrived at destination", arrived.instruction)
        // Once arrived, a far fix keeps arrived true and shows the shorter "Arrived".
        val after = at(1)
        assertTrue(after.arrived)
        assertEquals("Arrived", after.instruction)
    }
}
