/*
 * Holds process-wide navigation state as a singleton: the loaded map, the chosen start and end
 * nodes with their typed addresses, the last computed route, and user preferences kept in
 * SharedPreferences. init must run before any setter, map call or trip access, because prefs and
 * mapDir are lateinit; it also reopens the remembered map or falls back to mapdata.dat. Changing
 * an endpoint or loading a map drops the cached route. computeRoute asks Router for a path, caches
 * it and prepends a line to a capped trips history that readTrips parses back.
 */
package org.dradeza.maptruth.engine

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.model.RouteResult
import org.dradeza.maptruth.model.TripRecord
import org.dradeza.maptruth.util.GeoUtils

/**
 * App-wide state. The route is discarded whenever an endpoint changes.
 */
object SessionState {
    const val VERSION = "2.2.3-android"

    val map = MapData()
    var route: RouteResult? = null
    /**
     * Node id zero means not set; startLabel and endLabel only label positive ids.
     */
    var startNd = 0
    var endNd = 0
    var hlPoi = 0
    var lastStartAddr = ""
    var lastEndAddr = ""
    var mapZoom = 1.0
    var useMetric = true
        private set

    lateinit var mapDir: File          // <app>/files/MAP
        private set
    private lateinit var prefs: SharedPreferences
    private lateinit var appContext: Context

    enum class InputMode { TOUCH, KEYBOARD }
    var inputMode = InputMode.TOUCH
        private set
    var routeMode = RouteMode.SHORTEST

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        mapDir = File(appContext.filesDir, "MAP").apply { mkdirs() }
        prefs = appContext.getSharedPreferences("maptruth", Context.MODE_PRIVATE)
        // Any stored value other than "imperial", including a missing one, yields metric.
        useMetric = prefs.getString("units", "metric") != "imperial"
        inputMode = if (prefs.getString("input_mode", "touch") == "keyboard")
            InputMode.KEYBOARD else InputMode.TOUCH
        // auto-load the last map used, else mapdata.dat
        val last = prefs.getString("last_map", null)
        // A remembered path whose file no longer exists is skipped, so the default file is tried
        // next.
        if (last != null) File(last).let { if (it.isFile) map.load(it) }
        if (!map.isLoaded) {
            val def = File(mapDir, "mapdata.dat")
            if (def.isFile) map.load(def)
        }
    }

    fun setMetric(metric: Boolean) {
        useMetric = metric
        prefs.edit().putString("units", if (metric) "metric" else "imperial").apply()
    }

    fun setInputMode(mode: InputMode) {
        inputMode = mode
        prefs.edit().putString("input_mode",
            if (mode == InputMode.TOUCH) "touch" else "keyboard").apply()
    }
    val isTouch get() = inputMode == InputMode.TOUCH
    val isKeyboard get() = inputMode == InputMode.KEYBOARD

    /** Persist "this map is now active" so it reopens this way next launch. */
    fun rememberMap(file: File) {
        prefs.edit().putString("last_map", file.absolutePath).apply()
    }

    fun loadMap(file: File): Boolean {
        val ok = map.load(file)
        if (ok) {
            rememberMap(file)   // auto-open this same map on the next launch
            clearRoute()
            // Endpoints are node ids of the previous map, so they are reset along with their
            // addresses.
            startNd = 0; endNd = 0; lastStartAddr = ""; lastEndAddr = ""
        }
        return ok
    }

    fun loadDemo(): Boolean {
        val f = File(mapDir, "mapdata.dat")
        // The returned start and end pair is applied only after loadMap succeeds, because loadMap
        // zeroes both endpoints.
        val (s, e) = DemoMap.writeTo(f)
        if (!loadMap(f)) return false
        startNd = s; endNd = e
        lastStartAddr = "Main & 1st"; lastEndAddr = "4th & 5th"
        return true
    }

    fun clearRoute() { route = null }

    fun setStart(nd: Int, addr: String = "") {
        startNd = nd
        if (addr.isNotBlank()) lastStartAddr = addr
        clearRoute()
    }

    fun setEnd(nd: Int, addr: String = "") {
        endNd = nd
        if (addr.isNotBlank()) lastEndAddr = addr
        clearRoute()
    }

    fun computeRoute(mode: RouteMode): RouteResult? {
        routeMode = mode
        // When no route is found, the previous route field is left as it was and no trip is
        // recorded.
        val r = Router.findRoute(map, startNd, endNd, mode) ?: return null
        route = r
        appendTrip(r)
        return r
    }

    /** Map files in [mapDir], excluding the trips and bookmarks stores, sorted by name. */
    fun listDatFiles(): List<File> =
        mapDir.listFiles { f: File ->
            f.isFile && f.name.endsWith(".dat", ignoreCase = true) &&
                f.name != "trips.dat" && f.name != "bookmarks.dat"
        }?.sortedBy { it.name } ?: emptyList()

    // ---- trips.dat : date|city|startAddr|startStreets|endAddr|endStreets|segCount
    fun tripsFile() = File(mapDir, "trips.dat")

    private fun appendTrip(r: RouteResult) {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val sname = map.nodeLabel(startNd, lastStartAddr)
        val ename = map.nodeLabel(endNd, lastEndAddr)
        // Field order follows the trips.dat layout above, with the route's segment count last.
        val line = "$date|${map.cityName}|$lastStartAddr|$sname|$lastEndAddr|$ename|${r.segments}"
        val f = tripsFile()
        // Keeping at most 99 existing lines below the new one caps the history at 100 entries,
        // newest first; a 100-line file loses its oldest line on each append.
        val lines = (if (f.isFile) f.readLines() else emptyList()).take(99)
        f.writeText((listOf(line) + lines).joinToString("\n") + "\n")
    }

    fun readTrips(): List<TripRecord> {
        val f = tripsFile()
        if (!f.isFile) return emptyList()
        return f.readLines().mapNotNull { ln ->
            val t = ln.split("|")
            // Lines with fewer than seven fields are dropped, and a non-numeric segment count is
            // read as 0.
            if (t.size < 7) null
            else TripRecord(t[0], t[1], t[2], t[3], t[4], t[5], t[6].toIntOrNull() ?: 0)
        }
    }

    // ---- convenience ----

    fun startLabel(): String =
        if (startNd > 0) map.nodeLabel(startNd, lastStartAddr) else "(not set)"
    fun endLabel(): String =
        if (endNd > 0) map.nodeLabel(endNd, lastEndAddr) else "(not set)"

    /**
     * Reads useMetric at each call, so output follows setMetric changes immediately.
     */
    fun formatDist(m: Int): String = GeoUtils.formatDist(m, useMetric)

    /** Top-of-screen status block. */
    fun statusBanner(): String = buildString {
        appendLine("==============================================================================")
        appendLine("  MapTruth $VERSION  -  Android edition")
        appendLine("  By Sample Civic Group, 2026")
        appendLine("==============================================================================")
        // Counts appear only once a map is loaded; otherwise the banner shows how to get one.
        if (map.isLoaded) {
            append(" Map: ${map.cityName}   Nodes: ${map.nodeCount}  Edges: ${map.edgeCount}  POIs: ${map.poiCount}\n")
        } else {
            append(" No map loaded. Use [A] download or [J] demo.\n")
        }
        append(" Start: ${startLabel()}\n")
        append("   End: ${endLabel()}\n")
        append(" Input: ${if (isTouch) "TOUCH" else "KEYBOARD"} (exclusive)\n")
        append(" Units: ${if (useMetric) "Metric" else "Imperial"}\n")
        appendLine("------------------------------------------------------------------------------")
    }
}
