package org.dradeza.maptruth.engine

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import org.dradeza.maptruth.model.MapEdge
import org.dradeza.maptruth.model.MapNode
import org.dradeza.maptruth.model.MapPoi
import org.dradeza.maptruth.util.GeoUtils

/**
 * MapData — a road graph of nodes, edges and POIs.
 *
 * A map is a whitespace-separated text format:
 *   CITY <name>
 *   NODE <id> <lat> <lon> <type> <name…>
 *   EDGE <from> <to> <dist_m> <bearing> <name…>
 *   POI  <nodeIdx> <type> <name…>
 *
 * It is cleared and reloaded into this object.
 */
class MapData {

    var cityName: String = "No Map"
        private set
    var sourcePath: String? = null
        private set

    val nodes = ArrayList<MapNode>()      // index 0 is a dummy; real nodes start at 1
    val edges = ArrayList<MapEdge>()
    val pois = ArrayList<MapPoi>()

    /** Bounding box, updated while loading nodes. */
    var minLat = 0.0; var maxLat = 0.0; var minLon = 0.0; var maxLon = 0.0
    var hasExtent = false
        private set

    /**
     * Clamped so a MapData with no placeholder yet reports 0, not -1.
     */
    val nodeCount: Int get() = maxOf(0, nodes.size - 1)
    val edgeCount: Int get() = edges.size
    val poiCount: Int get() = pois.size
    val isLoaded: Boolean get() = nodeCount > 0

    fun clear() {
        cityName = "No Map"; sourcePath = null
        // This placeholder makes nodes[i] line up with the 1-based ids used by edges and POIs;
        // nodeCount subtracts it.
        nodes.clear(); nodes.add(MapNode(0, "", 0.0, 0.0, 0, ""))
        edges.clear(); pois.clear()
        hasExtent = false
        minLat = 0.0; maxLat = 0.0; minLon = 0.0; maxLon = 0.0
    }

    /** Load a map from a file. */
    fun load(file: File): Boolean {
        if (!file.isFile) return false
        return file.inputStream().use { load(it, file.absolutePath) }
    }

    /** Load a map from a stream (e.g. a bundled asset). */
    fun load(stream: InputStream, pathHint: String? = null): Boolean {
        // Cleared first, so a stream without usable NODE lines leaves an empty map instead of the
        // previous one.
        clear()
        sourcePath = pathHint
        var nodeId = 0
        BufferedReader(InputStreamReader(stream)).use { br ->
            while (true) {
                val line = br.readLine() ?: break
                // Removes the carriage return left by CRLF line endings.
                val ln = line.trimEnd('\r')
                if (ln.isEmpty() || ln.startsWith("#")) continue
                when {
                    ln.startsWith("CITY") -> {
                        cityName = ln.removePrefix("CITY").trim().ifEmpty { "Unknown" }
                    }
                    ln.startsWith("NODE") -> {
                        // The limit keeps a multi-word name whole in t[5]; "NODE 3 51.5 -0.1 2
                        // High Street" gives name "High Street".
                        val t = ln.split(Regex("\\s+"), limit = 6)
                        if (t.size < 5) continue
                        nodeId++
                        val lat = t[2].toDoubleOrNull() ?: continue
                        val lon = t[3].toDoubleOrNull() ?: continue
                        val typ = t[4].toIntOrNull() ?: 0
                        val name = if (t.size > 5) t[5] else ""
                        nodes.add(MapNode(nodeId, t[1], lat, lon, typ, name))
                        if (!hasExtent) { minLat = lat; maxLat = lat; minLon = lon; maxLon = lon; hasExtent = true }
                        else {
                            if (lat < minLat) minLat = lat
                            if (lat > maxLat) maxLat = lat
                            if (lon < minLon) minLon = lon
                            if (lon > maxLon) maxLon = lon
                        }
                    }
                    ln.startsWith("EDGE") -> {
                        val t = ln.split(Regex("\\s+"), limit = 6)
                        if (t.size < 5) continue
                        val from = t[1].toIntOrNull() ?: continue
                        val to = t[2].toIntOrNull() ?: continue
                        // Missing, zero or negative distances become 1 metre, so no edge has zero
                        // length.
                        val dist = (t[3].toIntOrNull() ?: 1).let { if (it < 1) 1 else it }
                        val bear = t[4].toIntOrNull() ?: 0
                        val name = if (t.size > 5) t[5] else ""
                        if (from >= 1 && to >= 1) edges.add(MapEdge(from, to, dist, bear, name))
                    }
                    ln.startsWith("POI") -> {
                        val t = ln.split(Regex("\\s+"), limit = 4)
                        if (t.size < 3) continue
                        val node = t[1].toIntOrNull() ?: continue
                        val typ = t[2]
                        val name = if (t.size > 3) t[3] else ""
                        // The POI index is its 1-based position in the list; snapPoiToRoad looks
                        // POIs up by it.
                        if (node >= 1) pois.add(MapPoi(pois.size + 1, node, typ, name))
                    }
                }
            }
        }
        // Drop edges that reference nodes not in the graph.
        if (edges.isNotEmpty() && nodeCount > 0) {
            // The upper bound is checked only here, after every NODE line is read, because EDGE
            // lines may come before the nodes they name.
            edges.removeAll { it.from < 1 || it.to < 1 || it.from > nodeCount || it.to > nodeCount }
        }
        // Runs after pruning, so access edges attach only to nodes that kept a valid edge.
        linkPoisToRoadNetwork()
        return nodeCount > 0
    }

    /** Write the map in the same text format. */
    @Throws(FileNotFoundException::class)
    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.printWriter().use { out ->
            out.println("# MapTruth map data")
            out.println("CITY $cityName")
            // Starts at 1 to skip the placeholder; an empty map writes only the header and CITY
            // line.
            for (i in 1..nodeCount) {
                val n = nodes[i]
                out.println("NODE ${n.id} ${n.lat} ${n.lon} ${n.typ} ${n.name}")
            }
            for (e in edges) out.println("EDGE ${e.from} ${e.to} ${e.distM} ${e.bearing} ${e.name}")
            for (p in pois) out.println("POI ${p.nodeIndex} ${p.typ} ${p.name}")
        }
    }

    fun nodeOrNull(i: Int): MapNode? = if (i in 1..nodeCount) nodes[i] else null

    /**
     * Human name for a junction / path node — never a raw id.
     * 1) Node name unless all-digit
     * 2) Edge name on any road touching this node
     * 3) [hint] when set
     * 4) Fallback coordinates
     */
    fun nodeLabel(nd: Int, hint: String? = null): String {
        if (nd !in 1..nodeCount) return hint ?: "Unknown"
        val node = nodes[nd]
        var label = node.name.trim()
        // An empty name also passes all { isDigit }, so blank names fall through to the edge-name
        // and hint steps just like numeric ones.
        if (label.all { it.isDigit() }) {
            edges.firstOrNull { (it.from == nd || it.to == nd) && it.name.isNotBlank() }
                ?.name
                ?.let { if (!it.all { c -> c.isDigit() }) label = it }
        }
        if (label.all { it.isDigit() }) label = hint?.takeIf { it.isNotBlank() } ?: ""
        if (label.isNotEmpty() && !label.all { it.isDigit() }) return label
        // Five decimals, e.g. "51.50000,-0.12000".
        return "%.5f,%.5f".format(node.lat, node.lon)
    }

    /** Nodes used as endpoints of at least one road edge. */
    fun roadNodeSet(): HashSet<Int> {
        val set = HashSet<Int>()
        for (e in edges) {
            if (e.from in 1..nodeCount) set.add(e.from)
            if (e.to in 1..nodeCount) set.add(e.to)
        }
        return set
    }

    fun isRoadNode(i: Int): Boolean {
        if (i !in 1..nodeCount) return false
        return edges.any { it.from == i || it.to == i }
    }

    /** Nearest node on the road network, or nearest of all nodes when there are no edges. */
    fun nearestNode(lat: Double, lon: Double, exclude: Int = 0): Int {
        val roadSet = roadNodeSet()
        // With no edges at all, any node is a candidate.
        val pool = if (roadSet.isNotEmpty()) roadSet else (1..nodeCount).toList()
        var best = 0
        var bd = Double.MAX_VALUE
        for (i in pool) {
            // Ids start at 1, so the default exclude of 0 skips nothing.
            if (exclude > 0 && i == exclude) continue
            if (i !in 1..nodeCount) continue
            val n = nodes[i]
            val d = GeoUtils.distanceM(lat, lon, n.lat, n.lon).toDouble()
            if (d < bd) { bd = d; best = i }
        }
        // 0 means no candidate: an empty map, or the only candidate was excluded.
        return best
    }

    /** When the routing endpoint is a POI (e.g. "the bakery"), return the node to path to. */
    fun snapPoiToRoad(poiListIndex: Int, exclude: Int = 0): Triple<Int, String, Int>? {
        val p = pois.firstOrNull { it.index == poiListIndex } ?: return null
        val node = nodeOrNull(p.nodeIndex) ?: return null
        val label = p.name.ifBlank { "[${p.typ}]" }
        // The third value is the snap distance in metres; 0 when the POI already sits on a road.
        if (isRoadNode(p.nodeIndex) && p.nodeIndex != exclude) {
            return Triple(p.nodeIndex, label, 0)
        }
        val snap = nearestNode(node.lat, node.lon, exclude)
        if (snap >= 1) {
            val sn = nodes[snap]
            val dm = GeoUtils.distanceM(node.lat, node.lon, sn.lat, sn.lon)
            return Triple(snap, label, dm)
        }
        // Reached only when nearestNode found nothing, e.g. its single candidate was excluded.
        if (p.nodeIndex in 1..nodeCount && p.nodeIndex != exclude) {
            return Triple(p.nodeIndex, label, 0)
        }
        return null
    }

    /**
     * Connect POI nodes that no edge references to the nearest road node
     * with an "access" edge, so they become reachable.
     */
    fun linkPoisToRoadNetwork() {
        if (nodeCount < 1 || pois.isEmpty()) return
        val roadSet = roadNodeSet()
        if (roadSet.isEmpty()) return
        // Keys ignore direction, so an edge 7→3 and one 3→7 both give "3-7"; a POI already joined
        // to its nearest road node in either direction gets no second access edge.
        val pairKeys = edges.map { a ->
            val lo = minOf(a.from, a.to)
            val hi = maxOf(a.from, a.to)
            "$lo-$hi"
        }.toHashSet()
        for (p in pois) {
            val nd = p.nodeIndex
            if (nd !in 1..nodeCount || nd in roadSet) continue
            val pn = nodes[nd]
            var best = 0
            var bmin = Int.MAX_VALUE
            for (i in roadSet) {
                val n = nodes[i]
                val dm = GeoUtils.distanceM(pn.lat, pn.lon, n.lat, n.lon)
                if (dm < bmin) { bmin = dm; best = i }
            }
            if (best < 1) continue
            // Same 1-metre floor as on load, for POIs that sit on a road node's exact coordinates.
            val dist = maxOf(1, bmin)
            val key = "${minOf(nd, best)}-${maxOf(nd, best)}"
            if (key in pairKeys) {
                // A POI node added here counts as a road node for every later POI, so later POIs
                // may snap to it.
                roadSet.add(nd)
                continue
            }
            pairKeys.add(key)
            val bear = GeoUtils.bearing(pn.lat, pn.lon, nodes[best].lat, nodes[best].lon)
            edges.add(MapEdge(nd, best, dist, bear, "access"))
            roadSet.add(nd)
        }
    }

    /** Find the edge between two adjacent nodes (either direction), or null. */
    fun edgeBetween(a: Int, b: Int): MapEdge? =
        edges.firstOrNull { (it.from == a && it.to == b) || (it.from == b && it.to == a) }

    /** Bearing from `from` toward `to`, preferring the stored edge bearing. */
    fun bearingAlong(from: Int, to: Int): Int {
        val e = edgeBetween(from, to)
        if (e == null) {
            val na = nodeOrNull(from) ?: return 0
            val nb = nodeOrNull(to) ?: return 0
            return GeoUtils.bearing(na.lat, na.lon, nb.lat, nb.lon)
        }
        // Walking an edge backwards flips its bearing; an edge 5→8 stored at 350 gives 170 for
        // 8→5.
        return if (e.from == from) e.bearing else (e.bearing + 180) % 360
    }

    companion object {
        /** A cleared, empty map. */
        fun empty(): MapData = MapData().apply { clear() }
    }
}
