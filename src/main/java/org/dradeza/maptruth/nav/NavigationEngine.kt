/*
 * Tracks GPS fixes against a precomputed route and turns each fix into a NavStatus delivered
 * through onStatus. updateLocation is the single entry point: it checks arrival at the end node,
 * measures the distance to the route polyline, counts consecutive off-route fixes, then advances
 * pathIndex and derives the current step, the distance to the next maneuver and the distance
 * remaining. Once enough consecutive fixes are off route, recalibrate asks Router for a new route
 * from a node near the user and resets all progress. pathIndex, stepIndex and offHits are shared
 * mutable state read and updated in that order on every fix.
 */
package org.dradeza.maptruth.nav

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.dradeza.maptruth.engine.MapData
import org.dradeza.maptruth.engine.Router
import org.dradeza.maptruth.model.NavStatus
import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.model.RouteResult
import org.dradeza.maptruth.model.TurnStep
import org.dradeza.maptruth.util.GeoUtils

/**
 * Client-side turn-by-turn + live rerouting against offline [map].
 *
 * State machine: ON_ROUTE -> (sustained off-route) -> REROUTE via [Router].
 */
class NavigationEngine(
    private val map: MapData,
    private var route: RouteResult,
    private val endNd: Int,
    private val mode: RouteMode,
    var offRouteThresholdM: Int = 60,
    var offRouteConfirmCount: Int = 3,
    var arriveThresholdM: Int = 25,
) {
    /**
     * Rebuilt only here and in recalibrate; stepIndex indexes into this list, and emit reports it
     * 1-based.
     */
    private var steps: List<TurnStep> = Router.buildTurnByTurn(map, route)
    private var stepIndex = 0
    /**
     * Counts consecutive fixes farther than offRouteThresholdM from the route; any on-route fix
     * resets it.
     */
    private var offHits = 0
    /**
     * Once set, every later fix emits an arrival status and returns; nothing in this class clears
     * it.
     */
    private var arrived = false
    /**
     * Set for the duration of recalibrate; emit copies it into each NavStatus, so the status sent
     * at the start of a reroute reports recalculating as true.
     */
    private var recalculating = false

    /** Nearest node index along the remaining polyline (monotonic for remaining-distance). */
    private var pathIndex = 0

    /**
     * Invoked only after a successful reroute, once the new route and steps are installed and
     * progress is reset.
     */
    var onRouteRecalculated: ((RouteResult) -> Unit)? = null
    var onStatus: ((NavStatus) -> Unit)? = null

    fun currentRoute(): RouteResult = route
    fun currentSteps(): List<TurnStep> = steps

    /** Feed one GPS fix. Call even when stationary (bearing may be unknown = -1). */
    fun updateLocation(lat: Double, lon: Double, heading: Float = -1f) {
        if (arrived) {
            emit(lat, lon, heading, "Arrived", "", 0, 0, true)
            return
        }
        if (recalculating) {
            // Remaining distance is still measured along the current route.
            emit(lat, lon, heading, "Recalculating…", "", 0, remainingAlongRoute(lat, lon), false)
            return
        }

        // Arrival
        val endNode = map.nodeOrNull(endNd)
        if (endNode != null) {
            val dEnd = GeoUtils.distanceM(lat, lon, endNode.lat, endNode.lon)
            // Arrival is checked before route distance, so with the default 25 m a fix 20 m from
            // the end node arrives even when off route.
            if (dEnd <= arriveThresholdM) {
                arrived = true
                emit(lat, lon, heading, "Arrived at destination", map.nodeLabel(endNd), 0, 0, true)
                return
            }
        }

        val (segDist, _, nearestPathIdx) = distanceToRoute(lat, lon)
        // With defaults 60 m and 3, three fixes in a row beyond 60 m trigger a reroute; a single
        // fix at 40 m in between resets the count.
        if (segDist > offRouteThresholdM) {
            offHits++
            if (offHits >= offRouteConfirmCount) {
                offHits = 0
                recalibrate(lat, lon, heading)
                return
            }
        } else {
            offHits = 0
            // max keeps progress from moving backwards, because the nearest segment can lie behind
            // pathIndex (the search window starts two segments back and the fallback scans from
            // 0).
            pathIndex = max(pathIndex, nearestPathIdx)
        }

        // Advance path index when near the next maneuver point.
        advancePathIndex(lat, lon)
        updateStepFromPath()

        val step = steps.getOrNull(stepIndex)
        val instr = step?.instruction ?: "Continue"
        val road = step?.road ?: ""
        val distToManeuver = estimateDistToNextManeuver(lat, lon)
        val remain = remainingAlongRoute(lat, lon)
        // While below the confirm count, the banner shows the hit count and onRoute is false.
        emit(lat, lon, heading, if (segDist > offRouteThresholdM) "Off route (${offHits}/${offRouteConfirmCount}) — return to route" else instr, road, distToManeuver, remain, false, segDist <= offRouteThresholdM)
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun recalibrate(lat: Double, lon: Double, heading: Float) {
        recalculating = true
        emit(lat, lon, heading, "Off route — recalibrating directions…", "", 0, 0, false, false)
        val snap = map.nearestNode(lat, lon, endNd)
        // A snapped node below 1 ends the reroute with no status and no route change.
        if (snap < 1) { recalculating = false; return }
        val newRoute = Router.findRoute(map, snap, endNd, mode)
        // On failure the old route is kept; offHits is already 0, so another full confirm count
        // must pass before the next attempt.
        if (newRoute == null || newRoute.path.size < 2) {
            recalculating = false
            emit(lat, lon, heading, "Could not recalculate — no route", "", 0, 0, false, false)
            return
        }
        route = newRoute
        steps = Router.buildTurnByTurn(map, route)
        // Indices are reset because they referred to positions in the old path.
        pathIndex = 0
        stepIndex = 0
        offHits = 0
        recalculating = false
        onRouteRecalculated?.invoke(route)
        val first = steps.firstOrNull()
        // The maneuver distance here is the first step's full distM, not a distance measured from
        // the user.
        emit(lat, lon, heading, "Recalibrated: ${first?.instruction ?: "Continue"}", first?.road ?: "", first?.distM ?: 0, remainingAlongRoute(lat, lon), false)
    }

    private fun advancePathIndex(lat: Double, lon: Double) {
        val path = route.path
        // Several nodes can be passed in one fix, as long as each next node is within 35 m; an
        // unknown node stops the advance.
        while (pathIndex < path.size - 1) {
            val nd = path[pathIndex + 1]
            val node = map.nodeOrNull(nd) ?: break
            if (GeoUtils.distanceM(lat, lon, node.lat, node.lon) < 35) {
                pathIndex++
            } else break
        }
    }

    /**
     * Map path progress to the current turn step proportionally.
     */
    private fun updateStepFromPath() {
        if (steps.isEmpty()) {
            stepIndex = 0
            return
        }
        // Example: an 11-node path with pathIndex 5 gives frac 0.5; with 4 steps that yields
        // stepIndex 2.
        val frac = if (route.path.size <= 1) 1.0 else (pathIndex.toDouble() / (route.path.size - 1))
        // minOf keeps frac 1.0 from indexing one past the last step.
        stepIndex = minOf(steps.size - 1, (steps.size * frac).toInt())
    }

    private fun estimateDistToNextManeuver(lat: Double, lon: Double): Int {
        val path = route.path
        if (pathIndex >= path.size - 1) return 0
        val next = map.nodeOrNull(path[pathIndex + 1]) ?: return 0
        var d = GeoUtils.distanceM(lat, lon, next.lat, next.lon)
        // add along same-named road to the maneuver point
        val curRoad = map.edgeBetween(path[pathIndex], path[pathIndex + 1])?.name ?: ""
        // Example: 50 m to the next node plus two following 100 m edges on the same road gives
        // 250.
        for (i in (pathIndex + 1) until path.size - 1) {
            val e = map.edgeBetween(path[i], path[i + 1]) ?: break
            if (e.name != curRoad) break
            d += e.distM
        }
        return d
    }

    private fun remainingAlongRoute(lat: Double, lon: Double): Int {
        val path = route.path
        if (path.isEmpty()) return 0
        var rem = 0
        // Start from the closest node on the path to the user (not just pathIndex).
        var bestI = pathIndex
        var bestD = Int.MAX_VALUE
        // Window runs from pathIndex-1 to pathIndex+5, clamped to the path bounds; nodes absent
        // from the map are skipped.
        for (i in max(0, pathIndex - 1)..min(path.size - 1, pathIndex + 5)) {
            val n = map.nodeOrNull(path[i]) ?: continue
            val d = GeoUtils.distanceM(lat, lon, n.lat, n.lon)
            if (d < bestD) { bestD = d; bestI = i }
        }
        rem += bestD
        for (i in bestI until path.size - 1) {
            // Missing edges add 0, so the total can undercount.
            rem += map.edgeBetween(path[i], path[i + 1])?.distM ?: 0
        }
        return rem
    }

    /** Min meters from user point to polyline; returns (dist, segmentIndex, pathIndexHint). */
    private fun distanceToRoute(lat: Double, lon: Double): Triple<Int, Int, Int> {
        val path = route.path
        if (path.size < 2) {
            // Empty or single-node path: distance to that node, or Int.MAX_VALUE, which always
            // exceeds the off-route threshold.
            val nd = path.firstOrNull()?.let { map.nodeOrNull(it) } ?: return Triple(Int.MAX_VALUE, 0, 0)
            return Triple(GeoUtils.distanceM(lat, lon, nd.lat, nd.lon), 0, 0)
        }
        var best = Int.MAX_VALUE
        var bestSeg = 0
        var bestPath = 0
        val from = max(0, pathIndex - 2)
        val to = path.size - 2
        for (i in from..to) {
            val a = map.nodeOrNull(path[i]) ?: continue
            val b = map.nodeOrNull(path[i + 1]) ?: continue
            val d = pointToSegmentM(lat, lon, a.lat, a.lon, b.lat, b.lon)
            // Both returned indices are the start index of the nearest segment.
            if (d < best) { best = d; bestSeg = i; bestPath = i }
        }
        // Fallback: scan the earlier segments when far from the local window (e.g. after GPS jump).
        if (best > offRouteThresholdM && from > 0) {
            // Scans only the segments before the window, and only when the local best already
            // exceeds the threshold.
            for (i in 0 until from) {
                val a = map.nodeOrNull(path[i]) ?: continue
                val b = map.nodeOrNull(path[i + 1]) ?: continue
                val d = pointToSegmentM(lat, lon, a.lat, a.lon, b.lat, b.lon)
                if (d < best) { best = d; bestSeg = i; bestPath = i }
            }
        }
        return Triple(best, bestSeg, bestPath)
    }

    private fun pointToSegmentM(plat: Double, plon: Double, alat: Double, alon: Double, blat: Double, blon: Double): Int {
        // Projects all three points onto a flat plane scaled by the cosine of their mean latitude,
        // a local approximation for short segments.
        val midLat = (alat + blat + plat) / 3.0 * PI / 180.0
        val cosM = cos(midLat)
        fun metersX(lon: Double) = GeoUtils.metersPerDegree * lon * cosM
        fun metersY(lat: Double) = GeoUtils.metersPerDegree * lat
        val ax = metersX(alon); val ay = metersY(alat)
        val bx = metersX(blon); val by = metersY(blat)
        val px = metersX(plon); val py = metersY(plat)
        val abx = bx - ax; val aby = by - ay
        val apx = px - ax; val apy = py - ay
        val ab2 = abx * abx + aby * aby
        // t is clamped to [0,1] so the nearest point stays on the segment; for example, a point
        // beyond B gives t above 1, clamped to B. A near-zero-length segment uses A.
        val t = if (ab2 < 1e-6) 0.0 else ((apx * abx + apy * aby) / ab2).coerceIn(0.0, 1.0)
        val cx = ax + t * abx; val cy = ay + t * aby
        val dx = px - cx; val dy = py - cy
        // Adding 0.5 before truncating rounds to the nearest meter.
        return (sqrt(dx * dx + dy * dy) + 0.5).toInt()
    }

    private fun emit(
        lat: Double, lon: Double, heading: Float,
        instruction: String, road: String, distManeuver: Int,
        remain: Int, arrivedFlag: Boolean, onRoute: Boolean = true,
    ) {
        // With no onStatus listener set, the status is dropped.
        onStatus?.invoke(
            NavStatus(
                instruction = instruction,
                road = road,
                distToManeuverM = distManeuver,
                distRemainingM = remain,
                stepIndex = stepIndex + 1,
                totalSteps = steps.size,
                onRoute = onRoute,
                recalculating = recalculating,
                arrived = arrivedFlag,
                lat = lat,
                lon = lon,
                heading = heading,
            )
        )
    }
}
