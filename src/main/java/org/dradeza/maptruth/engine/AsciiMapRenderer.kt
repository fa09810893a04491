/*
 * Draws a road map as a text grid and builds the status lines shown with it. render first picks a
 * latitude/longitude box, trying in turn the route, the start/end pair, the GPS fix, the map's
 * extent, node 1, and finally a unit box. It then applies zoom around the centre or the GPS fix
 * and draws layers in order: roads, route, POIs, then the S, E and > markers. Later layers
 * overwrite earlier ones. col and row turn coordinates into 1-based cells, and drawSeg with
 * putRoad fills road cells only where a cell is still blank.
 */
package org.dradeza.maptruth.engine

import kotlin.math.abs
import kotlin.math.cos
import org.dradeza.maptruth.util.GeoUtils

/**
 * ASCII map view on a 76×14 cell grid; row 1 is the southern edge.
 */
object AsciiMapRenderer {

    /**
     * Cells are addressed 1..MAPW by 1..MAPH; index 0 of the grid arrays is allocated but never
     * drawn.
     */
    const val MAPW = 76
    const val MAPH = 14
    /**
     * Only the 120 POIs nearest the reference point are kept and drawn.
     */
    private const val POI_CAP = 120

    /**
     * The centre is taken after zoom and recentring; visiblePoiIndices holds POI index values,
     * nearest first.
     */
    data class RenderResult(
        val ascii: String,
        val centerLat: Double,
        val centerLon: Double,
        val visiblePoiIndices: List<Int>,
    )

    fun render(
        map: MapData,
        startNd: Int,
        endNd: Int,
        route: List<Int>,
        hlPoi: Int,
        zoom: Double,
        gpsLat: Double? = null,
        gpsLon: Double? = null,
    ): RenderResult {
        if (!map.isLoaded) {
            return RenderResult(" (no map)\n", 0.0, 0.0, emptyList())
        }
        /**
         * Zoom divides both ranges, so zoom 4 turns a 0.02° span into 0.005°.
         */
        var z = zoom.coerceIn(0.05, 40.0)
        val n = map.nodeCount
        /**
         * Sized n+1 so node numbers 1..n index the arrays directly.
         */
        val lat = DoubleArray(n + 1)
        val lon = DoubleArray(n + 1)
        for (i in 1..n) {
            lat[i] = map.nodes[i].lat
            lon[i] = map.nodes[i].lon
        }

        var minLat = 0.0; var maxLat = 0.0; var minLon = 0.0; var maxLon = 0.0
        var got = false

        /**
         * A route needs at least two entries and a valid first node; invalid later entries are
         * skipped. Each side is padded by 25% of the span, at least 0.002°, so a 0.01° span gets
         * 0.0025° of padding.
         */
        if (route.size >= 2 && route[0] in 1..n) {
            minLat = lat[route[0]]; maxLat = minLat
            minLon = lon[route[0]]; maxLon = minLon
            got = true
            for (i in route) if (i in 1..n) {
                minLat = minOf(minLat, lat[i]); maxLat = maxOf(maxLat, lat[i])
                minLon = minOf(minLon, lon[i]); maxLon = maxOf(maxLon, lon[i])
            }
            var pad = (maxLat - minLat) * 0.25
            if (pad < 0.002) pad = 0.002
            var padLon = (maxLon - minLon) * 0.25
            if (padLon < 0.002) padLon = 0.002
            minLat -= pad; maxLat += pad; minLon -= padLon; maxLon += padLon
        }
        /**
         * Used only when no route box was set; a lone start gets at least 0.003° on each side,
         * giving a box 0.006° wide.
         */
        if (!got && startNd in 1..n) {
            minLat = lat[startNd]; maxLat = minLat
            minLon = lon[startNd]; maxLon = minLon
            got = true
            if (endNd in 1..n) {
                minLat = minOf(minLat, lat[endNd]); maxLat = maxOf(maxLat, lat[endNd])
                minLon = minOf(minLon, lon[endNd]); maxLon = maxOf(maxLon, lon[endNd])
            }
            var pad = (maxLat - minLat) * 0.25
            if (pad < 0.003) pad = 0.003
            var padLon = (maxLon - minLon) * 0.25
            if (padLon < 0.003) padLon = 0.003
            minLat -= pad; maxLat += pad; minLon -= padLon; maxLon += padLon
        }
        /**
         * GPS alone gives a fixed box of ±0.004°.
         */
        if (!got && gpsLat != null && gpsLon != null) {
            val w = 0.004
            minLat = gpsLat - w; maxLat = gpsLat + w
            minLon = gpsLon - w; maxLon = gpsLon + w
            got = true
        }
        /**
         * The whole map extent gets a thin 2% margin, at least 0.0005°.
         */
        if (!got && map.hasExtent) {
            minLat = map.minLat; maxLat = map.maxLat
            minLon = map.minLon; maxLon = map.maxLon
            got = true
            var pad = (maxLat - minLat) * 0.02
            if (pad < 0.0005) pad = 0.0005
            var padLon = (maxLon - minLon) * 0.02
            if (padLon < 0.0005) padLon = 0.0005
            minLat -= pad; maxLat += pad; minLon -= padLon; maxLon += padLon
        }
        /**
         * Last resort is ±0.01° around node 1, or a 0..1 box when there are no nodes.
         */
        if (!got) {
            if (n >= 1) {
                minLat = lat[1] - 0.01; maxLat = lat[1] + 0.01
                minLon = lon[1] - 0.01; maxLon = lon[1] + 0.01
            } else {
                minLat = 0.0; maxLat = 1.0; minLon = 0.0; maxLon = 1.0
            }
        }

        /**
         * The floor keeps col and row from dividing by zero when the box has collapsed to a point.
         */
        var rangeLat = maxLat - minLat
        if (rangeLat < 0.0001) rangeLat = 0.0001
        var rangeLon = maxLon - minLon
        if (rangeLon < 0.0001) rangeLon = 0.0001
        var cLat = (minLat + maxLat) / 2.0
        var cLon = (minLon + maxLon) / 2.0
        if (gpsLat != null && gpsLon != null && route.isNotEmpty()) {
            cLat = gpsLat; cLon = gpsLon
        }

        /**
         * A GPS fix always recentres the view on itself, even at zoom 1. The divided ranges are
         * floored at 0.00005° before the box is rebuilt around the centre.
         */
        if (z != 1.0 || (gpsLat != null && gpsLon != null)) {
            if (gpsLat != null && gpsLon != null) {
                cLat = gpsLat; cLon = gpsLon
            }
            rangeLat /= z
            rangeLon /= z
            if (rangeLat < 0.00005) rangeLat = 0.00005
            if (rangeLon < 0.00005) rangeLon = 0.00005
            minLat = cLat - rangeLat / 2.0; maxLat = cLat + rangeLat / 2.0
            minLon = cLon - rangeLon / 2.0; maxLon = cLon + rangeLon / 2.0
            cLat = (minLat + maxLat) / 2.0
            cLon = (minLon + maxLon) / 2.0
        }

        /**
         * The ranges are recomputed from the final box, and these are the divisors that col and
         * row use.
         */
        rangeLat = maxLat - minLat
        if (rangeLat < 0.0001) rangeLat = 0.0001
        rangeLon = maxLon - minLon
        if (rangeLon < 0.0001) rangeLon = 0.0001

        // [x][y] 0..76 × 0..14
        val g = Array(MAPW + 1) { CharArray(MAPH + 1) { ' ' } }

        // Road layer — bounded work per frame
        val budget = MAPH * MAPW
        var roadCells = 0
        /**
         * The budget is 14×76 = 1064 cells, so 12768 edge checks fall inside the 2000..50000
         * clamp.
         */
        val maxEdgeWork = (budget * 12).let { if (it < 2000) 2000 else it }.let { if (it > 50000) 50000 else it }
        // Sample every stride-th edge when there are too many
        var stride = 1
        if (map.edgeCount > maxEdgeWork) {
            // This is a ceiling division: 30000 edges give stride 3, so edges 1, 4, 7 and so on
            // are drawn, because ei starts counting at 1.
            stride = (map.edgeCount + maxEdgeWork - 1) / maxEdgeWork
        }
        if (stride < 1) stride = 1
        var worked = 0
        var ei = 0
        for (e in map.edges) {
            ei++
            if (stride > 1 && ei % stride != 1) continue
            val a = e.from; val b = e.to
            if (a !in 1..n || b !in 1..n) continue
            val latA = lat[a]; val lonA = lon[a]; val latB = lat[b]; val lonB = lon[b]
            // Skips only edges lying wholly beyond one side of the box; other edges that miss the
            // grid are clipped cell by cell in putRoad.
            if ((latA < minLat && latB < minLat) || (latA > maxLat && latB > maxLat)) continue
            if ((lonA < minLon && lonB < minLon) || (lonA > maxLon && lonB > maxLon)) continue
            roadCells += drawSeg(g, col(minLon, rangeLon, lonA), row(minLat, rangeLat, latA),
                col(minLon, rangeLon, lonB), row(minLat, rangeLat, latB))
            // Drawing stops once 85% of the cells (905) hold road and more than 1064 edges have
            // been drawn.
            worked++
            if (roadCells >= budget * 0.85 && worked > budget) break
        }

        /**
         * Route nodes overwrite road characters, but only node cells are marked and the lines
         * between them are not.
         */
        for (i in route) if (i in 1..n) {
            val c = col(minLon, rangeLon, lon[i]); val rr = row(minLat, rangeLat, lat[i])
            if (c in 1..MAPW && rr in 1..MAPH) g[c][rr] = '*'
        }

        /**
         * POI distance is measured from the start node, or from the view centre when there is no
         * start.
         */
        val rlat = if (startNd in 1..n) lat[startNd] else cLat
        val rlon = if (startNd in 1..n) lon[startNd] else cLon

        /**
         * d is the squared distance in square metres, which is enough for ordering without a
         * square root.
         */
        data class VP(val pi: Int, val pla: Double, val plo: Double, val d: Double)
        val vps = ArrayList<VP>()
        for (p in map.pois) {
            val ni = p.nodeIndex
            if (ni !in 1..n) continue
            val pla = lat[ni]; val plo = lon[ni]
            if (pla < minLat || pla > maxLat || plo < minLon || plo > maxLon) continue
            val c = col(minLon, rangeLon, plo); val rr = row(minLat, rangeLat, pla)
            if (c !in 1..MAPW || rr !in 1..MAPH) continue
            /**
             * Metres per degree; dy is north-south and dx east-west, scaled by cos of the mean
             * latitude (π/360 turns the latitude sum into its mean in radians).
             */
            val dy = (pla - rlat) * GeoUtils.metersPerDegree
            val meanLat = (rlat + pla) * 0.00872664625
            val dx = (plo - rlon) * GeoUtils.metersPerDegree * cos(meanLat)
            vps.add(VP(p.index, pla, plo, dx * dx + dy * dy))
        }
        /**
         * Sorting nearest first and trimming from the end keeps the 120 closest POIs.
         */
        vps.sortBy { it.d }
        while (vps.size > POI_CAP) vps.removeAt(vps.lastIndex)
        /**
         * Walking far to near lets nearer POIs take a shared cell. The highlighted POI always
         * shows 'O', and '@' never replaces a route or marker cell.
         */
        for (p in vps.asReversed()) {
            val c = col(minLon, rangeLon, p.plo); val rr = row(minLat, rangeLat, p.pla)
            if (c !in 1..MAPW || rr !in 1..MAPH) continue
            when {
                p.pi == hlPoi -> g[c][rr] = 'O'
                g[c][rr] == 'O' || g[c][rr] == 'S' || g[c][rr] == 'E' || g[c][rr] == '*' -> {}
                else -> g[c][rr] = '@'
            }
        }
        /**
         * A POI stays in the visible list even when a marker drawn later hides its cell.
         */
        val visPois = vps.map { it.pi }

        /**
         * The markers are drawn last, in the order S, E, >, so the GPS marker wins over everything
         * in the same cell.
         */
        if (startNd in 1..n) {
            val c = col(minLon, rangeLon, lon[startNd]); val rr = row(minLat, rangeLat, lat[startNd])
            if (c in 1..MAPW && rr in 1..MAPH) g[c][rr] = 'S'
        }
        if (endNd in 1..n) {
            val c = col(minLon, rangeLon, lon[endNd]); val rr = row(minLat, rangeLat, lat[endNd])
            if (c in 1..MAPW && rr in 1..MAPH) g[c][rr] = 'E'
        }
        if (gpsLat != null && gpsLon != null) {
            val c = col(minLon, rangeLon, gpsLon); val rr = row(minLat, rangeLat, gpsLat)
            if (c in 1..MAPW && rr in 1..MAPH) g[c][rr] = '>'
        }

        val sb = StringBuilder()
        frameLabel(sb, "(NORTH)")
        /**
         * Rows are written from MAPH down to 1 so that north is at the top, and each row is framed
         * by '|' to a width of 78.
         */
        for (rr in MAPH downTo 1) {
            sb.append('|')
            for (c in 1..MAPW) sb.append(g[c][rr])
            sb.append("|\n")
        }
        frameLabel(sb, "(SOUTH)")
        return RenderResult(sb.toString(), cLat, cLon, visPois)
    }

    // Rounds half away from zero
    private fun col(minLon: Double, rangeLon: Double, lon: Double): Int {
        // minLon maps to column 1 and minLon + rangeLon to column 76. Points west of the box give
        // columns of 0 or less, which callers reject.
        val x = ((lon - minLon) / rangeLon) * (MAPW - 1)
        return (x + if (x >= 0.0) 0.5 else -0.5).toInt() + 1
    }

    private fun row(minLat: Double, rangeLat: Double, lat: Double): Int {
        // This maps minLat to row 1 and the top of the box to row 14, using the same rounding as
        // col.
        val y = ((lat - minLat) / rangeLat) * (MAPH - 1)
        return (y + if (y >= 0.0) 0.5 else -0.5).toInt() + 1
    }

    /**
     * Only blank cells are filled, so the first edge to reach a cell sets its character, and
     * overlaps are not counted in the return value.
     */
    private fun putRoad(g: Array<CharArray>, cx: Int, cy: Int, ch: Char): Boolean {
        if (cx !in 1..MAPW || cy !in 1..MAPH) return false
        if (g[cx][cy] == ' ') {
            g[cx][cy] = ch
            return true
        }
        return false
    }

    /** Coarse bounding-box test of a segment against the grid. */
    private fun mayHit(x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        // True when the segment's cell bounding box overlaps 1..MAPW by 1..MAPH; a diagonal can
        // pass this test and still miss every cell.
        val lox = minOf(x1, x2); val hix = maxOf(x1, x2)
        val loy = minOf(y1, y2); val hiy = maxOf(y1, y2)
        return hix >= 1 && lox <= MAPW && hiy >= 1 && loy <= MAPH
    }

    /**
     * Draws one road edge with Bresenham steps.
     * Returns number of new cells written.
     */
    private fun drawSeg(
        g: Array<CharArray>,
        x1: Int, y1: Int, x2: Int, y2: Int,
    ): Int {
        if (!mayHit(x1, y1, x2, y2)) return 0
        var added = 0
        // Short segments / single cell — no loops
        if (x1 == x2 && y1 == y2) {
            // A zero-length segment marks a single '+' cell.
            if (putRoad(g, x1, y1, '+')) added++
            return added
        }
        val dx = abs(x2 - x1)
        val dy = abs(y2 - y1)
        // For adjacent cells only the two ends are written; a diagonal step uses '+'.
        if (dx <= 1 && dy <= 1) {
            val ch = when {
                dx > dy -> '-'
                dy > dx -> '|'
                else -> '+'
            }
            if (putRoad(g, x1, y1, ch)) added++
            if (putRoad(g, x2, y2, ch)) added++
            return added
        }

        // Both ends of a longer segment already drawn: skip the inner fill
        if (dx + dy > 2 && x1 in 1..MAPW && y1 in 1..MAPH && x2 in 1..MAPW && y2 in 1..MAPH &&
            g[x1][y1] != ' ' && g[x2][y2] != ' ' && g[x1][y1] != '@' && g[x2][y2] != '@') {
            return 0
        }

        // This is standard Bresenham. For (1,1) to (5,3): dx=4, dy=2, err starts at 2, and the
        // segment is drawn with '-'.
        val sx = if (x1 < x2) 1 else -1
        val sy = if (y1 < y2) 1 else -1
        var err = dx - dy
        val ch = when {
            dx > dy -> '-'
            dy > dx -> '|'
            else -> '.'
        }
        var cx = x1
        var cy = y1
        var steps = 0
        // The walk reaches (x2, y2) within dx + dy steps, so a segment starting far off-grid still
        // reaches the visible cells.
        val maxSteps = dx + dy + 1
        // The cap ends the walk even if the end cell is never hit exactly.
        while (steps++ < maxSteps) {
            if (putRoad(g, cx, cy, ch)) added++
            if (cx == x2 && cy == y2) break
            val e2 = 2 * err
            if (e2 > -dy) {
                err -= dy
                cx += sx
            }
            if (e2 < dx) {
                err += dx
                cy += sy
            }
        }
        return added
    }

    private fun frameLabel(sb: StringBuilder, lbl: String) {
        val totalW = MAPW + 2
        // For "(NORTH)", 78 − 7 leaves 71 underscores: 35 go on the left and 36 on the right,
        // since any odd one goes to the right.
        val pad = totalW - lbl.length
        val left = pad / 2
        val right = pad - left
        repeat(left) { sb.append('_') }
        sb.append(lbl)
        repeat(right) { sb.append('_') }
        sb.append('\n')
    }

    fun legendLine(city: String, zoom: Double): String =
        " MapTruth [$city]  S=Start E=End *=Route @=POI O=sel >=You  zoom ${formatZoom(zoom)}x  [I]=help"

    private fun formatZoom(z: Double): String = when {
        // Whole zooms print without decimals, so 2.0 gives "2", while other values use four
        // significant digits, so 1.5 gives "1.500".
        z == z.toLong().toDouble() -> z.toLong().toString()
        else -> "%.4g".format(z)
    }

    fun poiDistanceLine(
        map: MapData,
        poiIndex: Int,
        startNd: Int,
        ctrLat: Double,
        ctrLon: Double,
        metric: Boolean,
    ): String {
        // The POI is matched on its index field, not its position in the list.
        val p = map.pois.find { it.index == poiIndex } ?: return " POI: (none on this map view)"
        val nd = map.nodeOrNull(p.nodeIndex) ?: return " POI: (none)"
        // A start that is not a node of this map measures from the centre.
        val s = if (startNd >= 1) map.nodeOrNull(startNd) else null
        val d = if (s != null) {
            GeoUtils.distanceM(s.lat, s.lon, nd.lat, nd.lon)
        } else {
            GeoUtils.distanceM(ctrLat, ctrLon, nd.lat, nd.lon)
        }
        // The suffix names which reference point the distance was measured from.
        val ref = if (s != null) "from Start" else "from centre"
        return " POI  [${p.typ}] ${p.name}  ${GeoUtils.formatDist(d, metric)} $ref"
    }
}
