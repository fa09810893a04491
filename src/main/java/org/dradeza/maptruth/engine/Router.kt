/*
 * Finds routes between numbered map nodes and turns them into step-by-step directions. findRoute
 * rebuilds an undirected adjacency list on each call and runs Dijkstra's algorithm over it,
 * returning the node path and its cost. buildTurnByTurn reads that path one edge at a time and
 * joins consecutive segments on the same road into numbered steps. totalDistanceM adds up a path's
 * length edge by edge.
 */
package org.dradeza.maptruth.engine

import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.model.RouteResult
import org.dradeza.maptruth.model.TurnStep
import org.dradeza.maptruth.util.GeoUtils

object Router {

    fun findRoute(map: MapData, start: Int, end: Int, mode: RouteMode): RouteResult? {
        // Node ids run from 1 to nodeCount, because 0 marks "no predecessor" in prev.
        if (start < 1 || end < 1 || start > map.nodeCount || end > map.nodeCount) return null
        if (start == end) return RouteResult(listOf(start), 0, mode)

        val adj = Array(map.nodeCount + 1) { mutableListOf<Pair<Int, Int>>() }
        for (e in map.edges) {
            // In LEAST_TURNS mode every edge costs 1, so the search minimises the number of edges,
            // not metres.
            val cost = if (mode == RouteMode.LEAST_TURNS) 1 else e.distM
            // Each edge is added in both directions, so the search ignores edge direction.
            adj[e.from].add(e.to to cost); adj[e.to].add(e.from to cost)
        }

        val INF = 2_000_000_000
        val dist = IntArray(map.nodeCount + 1) { INF }; val prev = IntArray(map.nodeCount + 1) { 0 }
        val visited = BooleanArray(map.nodeCount + 1); val inQueue = BooleanArray(map.nodeCount + 1)
        dist[start] = 0
        val active = mutableListOf(start); inQueue[start] = true

        while (active.isNotEmpty()) {
            var minDist = INF; var u = 0; var pos = 0
            // A linear scan picks the lowest tentative distance, so each pass costs the size of
            // active rather than a heap operation.
            for (i in active.indices) if (dist[active[i]] < minDist) { minDist = dist[active[i]]; u = active[i]; pos = i }
            // Stopping when end is the minimum is sound because its distance can no longer shrink.
            if (u == 0 || u == end) break
            // Removal swaps the last element into the gap, which keeps it O(1). Order in active
            // does not matter because selection scans every entry.
            active[pos] = active[active.lastIndex]; active.removeAt(active.lastIndex); inQueue[u] = false; visited[u] = true
            for ((v, cost) in adj[u]) {
                if (visited[v]) continue
                if (dist[u] + cost < dist[v]) { dist[v] = dist[u] + cost; prev[v] = u; if (!inQueue[v]) { active.add(v); inQueue[v] = true } }
            }
        }
        if (dist[end] >= INF) return null
        val path = mutableListOf<Int>(); var cur = end; var iter = 0
        // The walk follows prev back to start, whose entry is 0, and iter limits it to nodeCount
        // steps.
        while (cur != 0 && iter < map.nodeCount) { iter++; path.add(cur); cur = prev[cur] }
        path.reverse()
        return RouteResult(path, dist[end], mode)
    }

    fun buildTurnByTurn(map: MapData, route: RouteResult): List<TurnStep> {
        /** Intermediate raw segment, one per path edge, before merging by road name. */
        data class RawSeg(val road: String, val seg: Int, val br: Int, val dir: String)

        val path = route.path
        if (path.size < 2) return emptyList()
        val raw = mutableListOf<RawSeg>(); var prevBr = -1
        for (i in 0 until path.size - 1) {
            val from = path[i]; val to = path[i + 1]
            val edge = map.edgeBetween(from, to)
            val road = when { edge == null -> "Unknown Road"; edge.name.isBlank() -> "Unnamed Road"; else -> edge.name }
            // With no edge between the pair, the length is the straight-line distance, and the !!
            // calls require both nodes to exist.
            val seg = edge?.distM ?: run { val a = map.nodeOrNull(from)!!; val b = map.nodeOrNull(to)!!; GeoUtils.distanceM(a.lat, a.lon, b.lat, b.lon) }
            val br = map.bearingAlong(from, to)
            // The first segment gets a compass heading; each later one gets a turn word from the
            // previous bearing to the current one.
            val dir = if (prevBr < 0) "Head ${GeoUtils.bearDir(br)}" else GeoUtils.turnWord(prevBr, br)
            prevBr = br
            raw.add(RawSeg(road, seg, br, dir))
        }
        val steps = mutableListOf<TurnStep>()
        var pend: String? = null; var pdist = 0; var pdir = ""; var pis = 0; var pbr = 0
        // Steps are numbered from 1, and each takes its direction and bearing from the first
        // segment of its run.
        fun flush() { pend?.let { steps.add(TurnStep(steps.size + 1, pdir, it, pdist, pis, pbr)) } }
        for (s in raw) {
            // For example, three segments in a row on one road become one step with their lengths
            // summed and pis equal to 2.
            if (pend == s.road) { pdist += s.seg; pis++ }
            else { flush(); pend = s.road; pdist = s.seg; pdir = s.dir; pis = 0; pbr = s.br }
        }
        flush(); return steps
    }

    fun totalDistanceM(map: MapData, path: List<Int>): Int {
        var tot = 0
        for (i in 0 until path.size - 1) {
            val e = map.edgeBetween(path[i], path[i + 1])
            tot += e?.distM ?: run {
                // A missing node adds 0 here instead of throwing.
                val a = map.nodeOrNull(path[i]) ?: return@run 0
                val b = map.nodeOrNull(path[i + 1]) ?: return@run 0
                GeoUtils.distanceM(a.lat, a.lon, b.lat, b.lon)
            }
        }
        return tot
    }
}
