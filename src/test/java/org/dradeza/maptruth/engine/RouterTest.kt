/*
 * Runs Router.findRoute on a small map where the cheapest path depends on the mode, checks the
 * cases where no route exists, and turns a path into turn-by-turn steps in both directions. The
 * steps come from stored edge bearings, reversed when an edge is walked backwards.
 */
package org.dradeza.maptruth.engine

import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.model.RouteResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouterTest {
    /** A long direct road 1-2 beside a three-edge detour 1-3-4-2; node 5 stands alone. */
    private val map = MapData().apply {
        load(
            """
            CITY Testville
            NODE 1 0.0000 0.0000 0 1
            NODE 2 0.0020 0.0010 0 2
            NODE 3 0.0010 0.0000 0 3
            NODE 4 0.0020 0.0000 0 4
            NODE 5 0.0500 0.0500 0 5
            EDGE 1 2 5000 45 Long Road
            EDGE 1 3 100 0 Main St
            EDGE 3 4 100 0 Main St
            EDGE 4 2 100 90 Oak Ave
            """.trimIndent().byteInputStream(),
        )
    }

    @Test
    fun leastTurnsCountsEdgesAndShortestCountsMetres() {
        // LEAST_TURNS costs one per edge, so the single 5000 m edge wins at cost 1.
        val few = Router.findRoute(map, 1, 2, RouteMode.LEAST_TURNS)!!
        assertEquals(listOf(1, 2), few.path)
        assertEquals(1, few.cost)
        // SHORTEST adds metres: 100 + 100 + 100 = 300 beats 5000.
        val short = Router.findRoute(map, 1, 2, RouteMode.SHORTEST)!!
        assertEquals(listOf(1, 3, 4, 2), short.path)
        assertEquals(300, short.cost)
    }

    @Test
    fun unreachableOrInvalidEndGivesNoRouteAndStartEqualToEndIsItself() {
        // Node 5 has no edges, node 6 does not exist and 0 is not a valid id; all three give null.
        assertNull(Router.findRoute(map, 1, 5, RouteMode.SHORTEST))
        assertNull(Router.findRoute(map, 1, 6, RouteMode.SHORTEST))
        assertNull(Router.findRoute(map, 0, 2, RouteMode.SHORTEST))
        val same = Router.findRoute(map, 3, 3, RouteMode.WALKING)!!
        assertEquals(listOf(3), same.path)
        assertEquals(0, same.cost)
        assertEquals(0, Router.buildTurnByTurn(map, same).size)
    }

    @Test
    fun turnByTurnMergesByRoadAndTurnsByBearing() {
        // The two Main St edges merge into one 200 m step with one intersection (node 3); turning
        // from bearing 0 to Oak Ave's 90 gives Turn Right.
        val steps = Router.buildTurnByTurn(map, RouteResult(listOf(1, 3, 4, 2), 300, RouteMode.SHORTEST))
        assertEquals(2, steps.size)
        assertEquals(listOf("Head North", "Main St", 200, 1), steps[0].let { listOf(it.instruction, it.road, it.distM, it.intersections) })
        assertEquals(listOf("Turn Right", "Oak Ave", 100, 0), steps[1].let { listOf(it.instruction, it.road, it.distM, it.intersections) })
        // Walked backwards each stored bearing turns round.
        val back = Router.buildTurnByTurn(map, RouteResult(listOf(2, 4, 3, 1), 300, RouteMode.SHORTEST))
        // Oak Ave's 90 reversed is 270, so the route heads West; Main St's 0 reversed is 180, and
        // going from 270 to 180 is a left turn.
        assertEquals(listOf("Head West", "Turn Left"), back.map { it.instruction })
        assertEquals(300, Router.totalDistanceM(map, listOf(2, 4, 3, 1)))
    }
}
