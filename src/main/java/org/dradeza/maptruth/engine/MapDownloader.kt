/*
 * Turns a place into a MapTruth .dat file. geocode looks names up on Nominatim, and the two
 * download entry points fetch roads and points of interest from Overpass, either around a point or
 * inside a bounding box split into tiles. buildQuery builds each request, and postOverpass sends
 * it, trying each endpoint in turn through httpPostForm. The JSON is merged into an OsmGraph,
 * which removes duplicate nodes, edges and POIs and then writes the file. Every stage reports
 * DownloadProgress through a callback from the caller, and the inner download percent is rescaled
 * into the caller's slice of 0..100.
 */
package org.dradeza.maptruth.engine

import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.dradeza.maptruth.util.GeoUtils

/**
 * Downloads real OpenStreetMap data via Overpass and writes MapTruth .dat files.
 */
object MapDownloader {
    /**
     * Sent as the User-Agent on every request; Nominatim's usage policy asks clients to identify
     * themselves this way.
     */
    private const val UA = "MapTruth-Android/2.2.3 (Sample Mapping Group)"
    // Settings (system properties) can point both services at another server, e.g. a local one.
    private val NOMINATIM get() =
        System.getProperty("maptruth.nominatim", "https://nominatim.openstreetmap.org/search")
    /**
     * These getters read the properties again on each access, so a changed setting applies to the
     * next request. The Overpass property is a comma-separated list that is tried in order.
     */
    private val OVERPASS_ENDPOINTS get() = System.getProperty("maptruth.overpass")?.split(",") ?: listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter"
    )

    /**
     * Returns an empty list when the request fails, and skips entries whose lat or lon is not
     * numeric. Nominatim gives boundingbox as four strings in south, north, west, east order,
     * which is the order downloadPlaceBbox reads.
     */
    fun geocode(query: String, limit: Int = 10): List<GeocodeHit> {
        val q = URLEncoder.encode(query, "UTF-8")
        val url = "$NOMINATIM?q=$q&format=json&limit=$limit&addressdetails=1"
        val body = httpGet(url) ?: return emptyList()
        val arr = JSONArray(body)
        val out = ArrayList<GeocodeHit>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val lat = o.optString("lat").toDoubleOrNull() ?: continue
            val lon = o.optString("lon").toDoubleOrNull() ?: continue
            val name = o.optString("display_name", query)
            val bb = o.optJSONArray("boundingbox")
            val bbox = if (bb != null && bb.length() >= 4) {
                DoubleArray(4) { bb.getString(it).toDouble() }
            } else null
            out.add(
                GeocodeHit(
                    lat, lon, name, bbox,
                    type = o.optString("type", ""),
                    clazz = o.optString("class", "")
                )
            )
        }
        return out
    }

    /**
     * The around filter selects everything within radiusM metres of the point. Progress uses 2 for
     * building the query and 5..100 for fetching, parsing and writing.
     */
    fun downloadOverpass(
        cityLabel: String,
        lat: Double,
        lon: Double,
        radiusM: Int,
        outFile: File,
        roadDetail: RoadDetail = RoadDetail.FULL,
        onProgress: (DownloadProgress) -> Unit = {}
    ): Boolean {
        val area = "(around:$radiusM,$lat,$lon)"
        // The timeout serves as both the Overpass query limit and, in seconds, the read timeout.
        // For example, a 75 000 m radius falls in the 50 000 band and gets 600 s.
        val timeout = when {
            radiusM >= 100_000 -> 900
            radiusM >= 50_000 -> 600
            else -> 300
        }
        onProgress(DownloadProgress(2, "Building Overpass query ($area, ${roadDetail.label})…"))
        val q = buildQuery(area, roadDetail, timeout)
        return fetchAndWrite(q, timeout, outFile, cityLabel, onProgress, 5, 100)
    }

    /**
     * Downloads the area inside a bounding box. Large places are tiled.
     */
    fun downloadPlaceBbox(
        cityLabel: String,
        bbox: DoubleArray,
        outFile: File,
        roadDetail: RoadDetail = RoadDetail.HIGHWAYS,
        forceTile: Boolean = false,
        onProgress: (DownloadProgress) -> Unit = {}
    ): Boolean {
        // Taking min and max makes the order within each pair irrelevant, so a box with swapped
        // corners still gives south <= north and west <= east.
        val s = minOf(bbox[0], bbox[1])
        val n = maxOf(bbox[0], bbox[1])
        val w = minOf(bbox[2], bbox[3])
        val e = maxOf(bbox[2], bbox[3])
        val spanLat = n - s
        val spanLon = e - w
        val areaDeg2 = spanLat * spanLon

        onProgress(
            DownloadProgress(
                1,
                "Place bbox S=%.4f N=%.4f W=%.4f E=%.4f (span %.3f°×%.3f°)".format(
                    s, n, w, e, spanLat, spanLon
                )
            )
        )

        // A box is tiled when tiling is forced, when its area exceeds 0.8 square degrees, or when
        // either side exceeds 1.2°. For example, a box of 1.0° by 1.0° has area 1.0 and is tiled,
        // while 1.1° by 0.7° (area 0.77) goes as one request.
        val needTile = forceTile || areaDeg2 > 0.8 || spanLat > 1.2 || spanLon > 1.2
        if (!needTile) {
            val area = "($s,$w,$n,$e)"
            val timeout = 600
            onProgress(DownloadProgress(3, "Single Overpass bbox (${roadDetail.label}, full POIs)…"))
            val q = buildQuery(area, roadDetail, timeout)
            return fetchAndWrite(q, timeout, outFile, cityLabel, onProgress, 5, 100)
        }

        // Tile large areas; the tile size depends on the road detail
        val tileSize = when (roadDetail) {
            RoadDetail.FULL -> 0.35
            RoadDetail.REGION -> 0.5
            RoadDetail.HIGHWAYS -> 0.75
        }
        // With FULL and a 1.0° by 1.0° box, rows = cols = ceil(1.0 / 0.35) = 3, giving 9 tiles.
        // The grid divides the span evenly, so each tile covers 0.333° rather than 0.35°.
        val rows = maxOf(1, ceil(spanLat / tileSize).toInt())
        val cols = maxOf(1, ceil(spanLon / tileSize).toInt())
        val total = rows * cols
        onProgress(
            DownloadProgress(
                2,
                "Tiled download: $rows×$cols = $total tiles (${roadDetail.label} + all POIs)"
            )
        )

        // One graph collects all the tiles, so nodes, edges and POIs returned by neighbouring
        // tiles are stored only once.
        val graph = OsmGraph()
        var okTiles = 0
        var failTiles = 0
        var ti = 0
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                ti++
                val ts = s + r * (spanLat / rows)
                // The last row and column take n and e directly, so rounding in the division
                // leaves no sliver uncovered.
                val tn = if (r == rows - 1) n else s + (r + 1) * (spanLat / rows)
                val tw = w + c * (spanLon / cols)
                val te = if (c == cols - 1) e else w + (c + 1) * (spanLon / cols)
                // Each tile is widened by 0.002° on every side, so it overlaps its neighbours; the
                // shared graph merges whatever both tiles return.
                val pad = 0.002
                val area = "(${ts - pad},${tw - pad},${tn + pad},${te + pad})"
                // Tiles share 0..90 of the bar, which leaves 92..100 for writing. With 9 tiles,
                // tile 2 covers 10 to 20.
                val tilePct = ((ti - 1) * 90.0 / total).toInt()
                val tilePctEnd = (ti * 90.0 / total).toInt().coerceAtMost(90)
                onProgress(DownloadProgress(tilePct.coerceIn(0, 90), "Tile $ti/$total downloading…"))
                val timeout = 300
                val q = buildQuery(area, roadDetail, timeout)
                // Inner progress is squeezed into the tile's slice minus 5 points. For tile 1 of 9
                // (0 to 10) the span is 5, so 50% inside maps to 0 + 50 * 5 / 100 = 2, and an
                // indeterminate step maps to 0 + 5 / 2 = 2.
                val json = postOverpass(q, timeout) { inner ->
                    val span = maxOf(1, tilePctEnd - tilePct - 5)
                    val p = if (inner.indeterminate) tilePct + span / 2
                    else tilePct + (inner.percent * span / 100)
                    onProgress(
                        DownloadProgress(
                            p.coerceIn(tilePct, tilePctEnd),
                            "Tile $ti/$total: ${inner.message}",
                            inner.indeterminate
                        )
                    )
                }
                // A tile that returns nothing counts as failed and the loop moves on, so one bad
                // tile does not abort the whole area.
                if (json == null) {
                    failTiles++
                    onProgress(DownloadProgress(tilePctEnd, "Tile $ti/$total failed (skipping)."))
                    continue
                }
                onProgress(
                    DownloadProgress(
                        (tilePctEnd - 2).coerceAtLeast(tilePct),
                        "Tile $ti/$total parsing…"
                    )
                )
                // A tile whose JSON does not parse or has no elements counts as failed. Because
                // ingestJson reports on the whole graph, a tile that adds no nodes still counts as
                // ok once earlier tiles have filled the graph.
                if (graph.ingestJson(json)) {
                    okTiles++
                } else {
                    failTiles++
                }
                onProgress(
                    DownloadProgress(
                        tilePctEnd,
                        "Tile $ti/$total done — ${graph.nodeCount} nodes, ${graph.edgeCount} edges, ${graph.poiCount} POIs " +
                            "($okTiles ok / $failTiles fail)"
                    )
                )
                try {
                    // Successive Overpass requests are spaced just over a second apart, including
                    // after the last tile. An interrupt is kept for the next progress step.
                    Thread.sleep(1100)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
        // Success needs at least one node from any tile; failed tiles alone do not fail the
        // download.
        if (graph.nodeCount < 1) {
            onProgress(DownloadProgress(100, "No data from any tile ($failTiles failed)."))
            return false
        }
        onProgress(DownloadProgress(92, "Writing map ($okTiles ok tiles, $failTiles failed)…"))
        graph.writeDat(outFile, cityLabel)
        onProgress(
            DownloadProgress(
                100,
                "Done: ${graph.nodeCount} nodes, ${graph.edgeCount} edges, ${graph.poiCount} POIs."
            )
        )
        return true
    }

    /**
     * The highway regex narrows as detail drops: REGION drops living_street and service from FULL,
     * and HIGHWAYS keeps only motorway through tertiary and their links. The POI selectors are the
     * same at every detail level.
     */
    private fun buildQuery(area: String, roadDetail: RoadDetail, timeout: Int): String {
        val hwy = when (roadDetail) {
            RoadDetail.FULL ->
                "^(motorway|motorway_link|trunk|trunk_link|primary|primary_link|secondary|secondary_link|" +
                    "tertiary|tertiary_link|residential|unclassified|living_street|service|road)\$"
            RoadDetail.REGION ->
                "^(motorway|motorway_link|trunk|trunk_link|primary|primary_link|secondary|secondary_link|" +
                    "tertiary|tertiary_link|residential|unclassified|road)\$"
            RoadDetail.HIGHWAYS ->
                "^(motorway|motorway_link|trunk|trunk_link|primary|primary_link|secondary|secondary_link|" +
                    "tertiary|tertiary_link)\$"
        }
        return buildString {
            // maxsize raises the server's memory limit to 512 MiB (536870912 bytes). The timeout
            // here is the same value later used as the client read timeout.
            append("[out:json][timeout:$timeout][maxsize:536870912];\n(\n")
            append("  way[highway~\"$hwy\"]$area;\n")
            append("  node[amenity]$area;\n")
            append("  node[shop]$area;\n")
            append("  node[tourism]$area;\n")
            append("  node[leisure~\"^(park|garden|beach|nature_reserve|playground|marina)\$\"]$area;\n")
            append("  node[natural=beach]$area;\n")
            append("  way[natural=beach]$area;\n")
            append("  way[leisure~\"^(beach|park|garden|nature_reserve|playground|marina)\$\"]$area;\n")
            append("  way[tourism]$area;\n")
            append("  way[amenity]$area;\n")
            append("  way[shop]$area;\n")
            append(");\n")
            // out body center prints the matched elements with their tags and a center point for
            // each way. Then > pulls in the member nodes of those ways, and the second out body
            // prints them with coordinates so that edges can be built.
            append("out body center;\n")
            append(">;\n")
            append("out body;\n")
        }
    }

    /**
     * The download gets the first three quarters of phaseStart..phaseEnd, parsing runs up to 92%
     * of it, and writing takes the rest. With the default 5..100, dlEnd = 5 + 71 = 76 and parseEnd
     * = 5 + 87 = 92.
     */
    private fun fetchAndWrite(
        query: String,
        timeoutSec: Int,
        outFile: File,
        cityLabel: String,
        onProgress: (DownloadProgress) -> Unit,
        phaseStart: Int = 5,
        phaseEnd: Int = 100
    ): Boolean {
        val dlEnd = phaseStart + ((phaseEnd - phaseStart) * 0.75).toInt()
        val parseEnd = phaseStart + ((phaseEnd - phaseStart) * 0.92).toInt()
        onProgress(
            DownloadProgress(
                phaseStart,
                "Downloading from Overpass (up to ${timeoutSec}s)…",
                indeterminate = true
            )
        )
        // An indeterminate step sits in the middle of the download slice, which is 5 + 71 / 2 = 40
        // by default. A known percent is scaled, so 50% gives 5 + 50 * 71 / 100 = 40.
        val json = postOverpass(query, timeoutSec) { p ->
            val mapped = when {
                p.indeterminate -> DownloadProgress(
                    (phaseStart + (dlEnd - phaseStart) / 2).coerceIn(phaseStart, dlEnd),
                    p.message,
                    indeterminate = true
                )
                else -> {
                    val pct = phaseStart + (p.percent * (dlEnd - phaseStart) / 100)
                    DownloadProgress(pct.coerceIn(phaseStart, dlEnd), p.message, indeterminate = false)
                }
            }
            onProgress(mapped)
        }
            ?: run {
                onProgress(DownloadProgress(phaseStart, "Download failed."))
                return false
            }

        onProgress(DownloadProgress(dlEnd, "Parsing ${json.length} bytes…"))
        val graph = OsmGraph()
        // ingestJson returns false for unparsable JSON or when no element yielded a node, and in
        // that case no file is written.
        if (!graph.ingestJson(json)) {
            onProgress(DownloadProgress(parseEnd, "No road nodes parsed."))
            return false
        }
        onProgress(DownloadProgress(parseEnd, "Writing map file…"))
        graph.writeDat(outFile, cityLabel)
        onProgress(
            DownloadProgress(
                phaseEnd,
                "Parsed ${graph.nodeCount} nodes, ${graph.edgeCount} edges, ${graph.poiCount} POIs."
            )
        )
        return true
    }

    /**
     * Endpoints are tried in order, and the first body containing an "elements" key wins.
     * httpPostForm also returns error responses, so a body without that key is reported and the
     * next endpoint is tried, while a null is passed over silently. Inner percents are raw 0..100
     * values that callers rescale.
     */
    private fun postOverpass(
        query: String,
        timeoutSec: Int,
        onProgress: (DownloadProgress) -> Unit = {}
    ): String? {
        val body = "data=" + URLEncoder.encode(query, "UTF-8")
        for (ep in OVERPASS_ENDPOINTS) {
            onProgress(DownloadProgress(0, "Connecting $ep …", indeterminate = true))
            val json = httpPostForm(ep, body, timeoutSec * 1000, onProgress)
            if (json != null && json.contains("\"elements\"")) return json
            if (json != null) {
                onProgress(DownloadProgress(0, "Unexpected response from $ep"))
            }
        }
        return null
    }

    /**
     * Converts an Overpass JSON response the caller already holds into a .dat file, with no
     * network call; progress jumps to 50 on failure or to 100 on success.
     */
    fun parseOverpassToDat(
        raw: String,
        outFile: File,
        city: String,
        onProgress: (DownloadProgress) -> Unit = {}
    ): Boolean {
        val g = OsmGraph()
        if (!g.ingestJson(raw)) {
            onProgress(DownloadProgress(50, "No road nodes parsed."))
            return false
        }
        g.writeDat(outFile, city)
        onProgress(
            DownloadProgress(
                100,
                "Parsed ${g.nodeCount} nodes, ${g.edgeCount} edges, ${g.poiCount} POIs."
            )
        )
        return true
    }

    /**
     * Any failure returns null, including a non-2xx status, because HttpURLConnection's
     * inputStream throws for error codes.
     */
    private fun httpGet(urlStr: String, timeoutMs: Int = 20_000): String? {
        return try {
            (URL(urlStr).openConnection() as HttpURLConnection).run {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("User-Agent", UA)
                inputStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The connect timeout is fixed at 30 s, while timeoutMs bounds each read. Non-2xx bodies are
     * read from the error stream and returned like any other body, leaving the check to the
     * caller. Any exception gives null.
     */
    private fun httpPostForm(
        urlStr: String,
        body: String,
        timeoutMs: Int,
        onProgress: (DownloadProgress) -> Unit = {}
    ): String? {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 30_000
                readTimeout = timeoutMs
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            onProgress(DownloadProgress(5, "Sending request…", indeterminate = true))
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = when {
                code in 200..299 -> conn.inputStream
                else -> conn.errorStream
            } ?: return null
            // contentLengthLong is -1 when the server sends no length, as with chunked responses,
            // and the progress below then switches to indeterminate steps.
            val length = conn.contentLengthLong
            val buf = ByteArray(65_536)
            val out = ByteArrayOutputStream()
            var readTotal = 0L
            var lastPct = -1
            if (length <= 0L) {
                onProgress(DownloadProgress(15, "Receiving data…", indeterminate = true))
            }
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                readTotal += n
                if (length > 0) {
                    // The percent is capped at 99 until the stream ends. It is reported only after
                    // a rise of at least 2 points or on reaching 99; for example, 3 MiB read of a
                    // 10 MiB body is 30%.
                    val pct = ((100 * readTotal / length).toInt()).coerceIn(0, 99)
                    if (pct != lastPct && (pct - lastPct >= 2 || pct >= 99)) {
                        lastPct = pct
                        val mb = readTotal / 1_048_576.0
                        val totalMb = length / 1_048_576.0
                        onProgress(
                            DownloadProgress(
                                pct,
                                "Downloading %.1f / %.1f MB".format(mb, totalMb),
                                indeterminate = false
                            )
                        )
                    }
                } else {
                    // Without a length, a step is reported when the total lands within one 64 KiB
                    // buffer past a multiple of 512 KiB, so about once per 512 KiB. For example,
                    // 540000 bytes is 15712 past 524288, so it reports.
                    if (readTotal % (512 * 1024) < buf.size) {
                        val mb = readTotal / 1_048_576.0
                        onProgress(
                            DownloadProgress(
                                40,
                                "Receiving… %.1f MB".format(mb),
                                indeterminate = true
                            )
                        )
                    }
                }
            }
            stream.close()
            // This final 100 marks the end of this one request only; callers map it into their own
            // range.
            onProgress(DownloadProgress(100, "Received ${readTotal / 1024} KB"))
            // The whole body is held in memory and decoded as UTF-8 only once all bytes are in, so
            // multi-byte characters split across reads stay intact.
            out.toString(Charsets.UTF_8.name())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Every character other than an ASCII letter, digit, underscore or hyphen becomes an
     * underscore, and the result is cut to 60 characters, so "São Paulo" gives "S_o_Paulo". An
     * empty result or a lone "_" falls back to "map".
     */
    fun safeFileName(name: String): String {
        val s = name.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60)
        return if (s.isNotBlank() && s != "_") s else "map"
    }

    /**
     * Collects OSM elements from one or more responses in insertion order. Its collections only
     * ever grow, and writeDat turns them into numbered NODE, EDGE and POI lines.
     */
    private class OsmGraph {
        /**
         * typ 2 marks a node that is a point of interest, and 0 marks a plain node.
         */
        data class Node(
            val lat: Double,
            val lon: Double,
            val name: String,
            val typ: Int
        )

        /**
         * Keyed by OSM node id, or by a negated way id for area POIs; the first element seen for
         * an id is kept.
         */
        private val nodes = LinkedHashMap<Long, Node>()
        /**
         * Holds "a>b" strings, so an edge is stored once whichever direction a way runs over it.
         */
        private val edgeKeys = LinkedHashSet<String>()
        private val edges = ArrayList<Triple<Long, Long, String>>()
        /**
         * Each POI is (node key, type, name); poiKeys holds the same three values joined into one
         * string to drop duplicates.
         */
        private val pois = ArrayList<Triple<Long, String, String>>()
        private val poiKeys = HashSet<String>()

        val nodeCount: Int get() = nodes.size
        val edgeCount: Int get() = edges.size
        val poiCount: Int get() = pois.size

        /**
         * Nodes are read in a first pass, so the second pass can join ways only to nodes already
         * known. Returns true if the graph holds any node at all after this call, counting earlier
         * calls.
         */
        fun ingestJson(raw: String): Boolean {
            val data = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return false
            }
            if (!data.has("elements")) return false
            val elements = data.getJSONArray("elements")

            for (i in 0 until elements.length()) {
                val el = elements.getJSONObject(i)
                if (el.optString("type") != "node" || !el.has("lat")) continue
                val oid = el.getLong("id")
                if (nodes.containsKey(oid)) continue
                val tags = el.optJSONObject("tags") ?: JSONObject()
                // A node without a name is labelled with its id.
                val name = tags.optString("name", oid.toString())
                var ntyp = 0
                var ptyp: String? = null
                // The first matching key gives the POI type. leisure is limited to six values and
                // natural to beach; any other value of those two keys is passed over and the next
                // key is tried, so leisure=pitch with no natural tag yields no POI.
                for (k in listOf("amenity", "shop", "tourism", "leisure", "natural")) {
                    if (!tags.has(k)) continue
                    val v = tags.getString(k)
                    if (k == "leisure" && v !in setOf("park", "garden", "beach", "nature_reserve", "playground", "marina")) {
                        continue
                    }
                    if (k == "natural" && v != "beach") continue
                    ptyp = v
                    ntyp = 2
                    break
                }
                nodes[oid] = Node(el.getDouble("lat"), el.getDouble("lon"), name, ntyp)
                if (ptyp != null) addPoi(oid, ptyp, name)
            }

            for (i in 0 until elements.length()) {
                val el = elements.getJSONObject(i)
                if (el.optString("type") != "way") continue
                val tags = el.optJSONObject("tags") ?: JSONObject()
                val wname = tags.optString("name", "")
                val nds = el.optJSONArray("nodes")
                val isHighway = tags.has("highway")
                // Edges join consecutive way nodes that are known; an unknown node is skipped, so
                // its neighbours are joined directly. The way name, which may be empty, labels
                // each edge.
                if (nds != null && isHighway) {
                    var prev: Long? = null
                    for (j in 0 until nds.length()) {
                        val id = nds.getLong(j)
                        if (!nodes.containsKey(id)) continue
                        prev?.let { addEdge(it, id, wname) }
                        prev = id
                    }
                }
                var ptyp: String? = null
                // Ways check natural before leisure, tourism, amenity and shop, so a way tagged
                // both natural=beach and amenity gets the type "beach".
                for (k in listOf("natural", "leisure", "tourism", "amenity", "shop")) {
                    if (!tags.has(k)) continue
                    val v = tags.getString(k)
                    if (k == "leisure" && v !in setOf("park", "garden", "beach", "nature_reserve", "playground", "marina")) continue
                    if (k == "natural" && v != "beach") continue
                    ptyp = v
                    break
                }
                val ctr = el.optJSONObject("center")
                // Only ways that carry a center from out center become area POIs, placed at that
                // center. If a node already uses the way's id, that node is reused; otherwise the
                // negated id keeps the POI apart from node ids. The name defaults to the POI type.
                if (ptyp != null && ctr != null && ctr.has("lat")) {
                    val oid = el.getLong("id")
                    val syn = if (nodes.containsKey(oid)) oid else -oid
                    val name = tags.optString("name", ptyp)
                    if (!nodes.containsKey(syn)) {
                        nodes[syn] = Node(ctr.getDouble("lat"), ctr.getDouble("lon"), name, 2)
                    }
                    addPoi(syn, ptyp, name)
                }
            }
            return nodes.isNotEmpty()
        }

        /**
         * The first way to add a pair keeps its name, and a later way over the same pair in either
         * direction is ignored.
         */
        private fun addEdge(a: Long, b: Long, name: String) {
            val k1 = "$a>$b"
            val k2 = "$b>$a"
            if (k1 in edgeKeys || k2 in edgeKeys) return
            edgeKeys.add(k1)
            edges.add(Triple(a, b, name))
        }

        /**
         * A repeated id, type and name is stored once, which folds the duplicates from overlapping
         * tiles; one node can still carry several POIs of different types.
         */
        private fun addPoi(oid: Long, ptyp: String, name: String) {
            val k = "$oid|$ptyp|$name"
            if (k in poiKeys) return
            poiKeys.add(k)
            pois.add(Triple(oid, ptyp, name))
        }

        /**
         * Node lines come first and are numbered from 1 in order, and the EDGE and POI lines refer
         * to those numbers rather than to OSM ids. For example, the third node written is index 3
         * and is found again as nlist[2].
         */
        fun writeDat(outFile: File, city: String) {
            val idx = LinkedHashMap<Long, Int>()
            val nlist = ArrayList<Pair<Long, Node>>()
            for ((oid, n) in nodes) {
                if (oid in idx) continue
                idx[oid] = nlist.size + 1
                nlist.add(oid to n)
            }
            outFile.parentFile?.mkdirs()
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(FileOutputStream(outFile), Charsets.UTF_8),
                    8192
                )
            ).use { out ->
                out.println("# MapTruth map data")
                out.println("CITY $city")
                for ((oid, n) in nlist) {
                    // The name is the last field, so it can hold spaces without shifting the other
                    // fields.
                    out.println("NODE $oid ${n.lat} ${n.lon} ${n.typ} ${n.name}")
                }
                // Edge length is in whole metres from dist, and the bearing comes from GeoUtils,
                // from a to b. An edge or POI whose node has no index is skipped.
                for ((a, b, wname) in edges) {
                    val ia = idx[a] ?: continue
                    val ib = idx[b] ?: continue
                    val na = nlist[ia - 1].second
                    val nb = nlist[ib - 1].second
                    out.println(
                        "EDGE $ia $ib ${dist(na, nb)} ${GeoUtils.bearing(na.lat, na.lon, nb.lat, nb.lon)} $wname"
                    )
                }
                for ((oid, ptyp, name) in pois) {
                    val i = idx[oid] ?: continue
                    out.println("POI $i $ptyp $name")
                }
            }
        }

        /**
         * Uses a flat approximation: the longitude difference is shrunk by the cosine of the mean
         * latitude, so at 60° a degree of longitude counts as half a degree of latitude. Adding
         * 0.5 rounds to the nearest metre, and the floor of 1 keeps coincident nodes from giving a
         * zero length.
         */
        private fun dist(a: Node, b: Node): Int {
            val dlat = (b.lat - a.lat) * GeoUtils.metersPerDegree
            val mid = (a.lat + b.lat) / 2 * Math.PI / 180
            val dlon = (b.lon - a.lon) * GeoUtils.metersPerDegree * cos(mid)
            return max(1, (sqrt(dlat * dlat + dlon * dlon) + 0.5).toInt())
        }
    }
}
