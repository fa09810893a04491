/*
 * Lets the user choose the route's start or end node from free text; the "which" intent extra
 * picks the endpoint. A search runs on a worker thread and tries three resolvers in order: a POI
 * number, an online geocode snapped to the nearest map node, then an offline match on edge names.
 * A resolver that finds a node stores it in SessionState through apply. The worker then posts a
 * text summary back to the screen.
 */
package org.dradeza.maptruth.ui

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivitySimpleFormBinding
import org.dradeza.maptruth.engine.MapDownloader
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.util.GeoUtils

class SetDestActivity : AppCompatActivity() {

    private lateinit var b: ActivitySimpleFormBinding
    /**
     * 0 means the start endpoint and any other value means the end; it is read once in onCreate
     * and used by resolve and apply.
     */
    private var which: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySimpleFormBinding.inflate(layoutInflater)
        setContentView(b.root)
        which = intent.getIntExtra("which", 0)

        b.title.text = if (which == 0) " Set START Destination" else " Set END Destination"
        b.subtitle.text = " Address, road name, POI name, or POI #. Blank=cancel."
        b.btnPrimary.text = "Search / Set"
        b.btnSecondary.text = "Cancel"

        b.btnSecondary.setOnClickListener { finish() }
        b.btnPrimary.setOnClickListener { runSearch() }
        b.inputField.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO) { runSearch(); true } else false
        }

        // Keyboard input mode focuses the field at once so typing can start without a tap.
        if (SessionState.isKeyboard) b.inputField.requestFocus()
    }

    private fun runSearch() {
        val srch = b.inputField.text.toString().trim()
        // Submitting a blank query closes the screen without changing either endpoint.
        if (srch.isEmpty()) { finish(); return }
        b.resultText.text = " Searching…"

        // The geocode call and the edge scan run off the UI thread, so resolve must not touch
        // views directly; apply and the result text are posted back with runOnUiThread.
        Thread {
            val result = resolve(srch)
            runOnUiThread { b.resultText.text = result }
        }.start()
    }

    /**
     * A number in 1..poiCount ends the search here, whether the snap works or not. A geocoder
     * exception or a hit with no nearby node falls through to the offline name search.
     */
    private fun resolve(srch: String): String {
        val map = SessionState.map

        // Try POI number
        srch.toIntOrNull()?.let { n ->
            if (n in 1..map.poiCount) {
                // The opposite endpoint is passed to snapPoiToRoad, so the snap can take into
                // account where the route goes.
                val other = if (which == 0) SessionState.endNd else SessionState.startNd
                map.linkPoisToRoadNetwork()
                map.snapPoiToRoad(n, other)?.let { (snap, lbl, distM) ->
                    apply(snap, lbl)
                    // A snap distance of zero prints no snap note.
                    val s = if (distM > 0) " (road snap ${SessionState.formatDist(distM)})" else ""
                    return " Set to POI #$n → node $snap ($lbl)$s"
                }
                return " Could not connect POI #$n to road network (edges=${map.edgeCount})."
            }
        }

        // Try geocoder
        try {
            val geo = MapDownloader.geocode(srch, 1)
            if (geo.isNotEmpty()) {
                val h = geo[0]
                val nn = map.nearestNode(h.lat, h.lon)
                // A value below 1 means no node was found, so the offline search runs next.
                if (nn >= 1) {
                    val n = map.nodeOrNull(nn)!!
                    val snapd = GeoUtils.distanceM(h.lat, h.lon, n.lat, n.lon)
                    apply(nn, srch)
                    // A geocoded point more than 800 m from its nearest node gets a warning,
                    // because it may lie outside the loaded map.
                    val s = if (snapd > 800) "\n *** May be outside map area ***" else ""
                    return " Geocoded: ${h.lat}, ${h.lon}\n Nearest: ${map.nodeLabel(nn, srch)}  snap ${SessionState.formatDist(snapd)}$s\n Set."
                }
            }
        } catch (_: Exception) {}

        // Offline name search
        val q = srch.uppercase()
        val hits = map.edges.asSequence()
            .filter { it.name.isNotEmpty() }
            .map { e ->
                val en = e.name.uppercase()
                // Matching ignores case, and only exact (100) and substring (90) matches pass the
                // filter. For the query "main", an edge named "Main" scores 100, "Main St" scores
                // 90, and "Elm" scores 0 and is dropped.
                val sc = when {
                    en == q -> 100
                    en.contains(q) -> 90
                    else -> 0
                }
                Triple(sc, e.from, e.name)
            }
            .filter { it.first >= 50 }
            // Best score first, so an exact name is the one auto-selected.
            .sortedByDescending { it.first }
            .distinctBy { it.third.uppercase() }
            .take(15)
            .toList()

        if (hits.isEmpty()) return " No matches."

        // The top hit's edge start node becomes the endpoint. The full list is shown only for
        // reference.
        val (_, nd, nm) = hits[0]
        apply(nd, nm)
        val list = hits.mapIndexed { i, (_, _, n) -> "  ${i + 1}. $n" }.joinToString("\n")
        return " Offline matches:\n$list\n\n Auto-selected #1 → node $nd"
    }

    /**
     * The endpoint is stored on the UI thread because resolve runs on the worker.
     */
    private fun apply(nd: Int, addr: String) {
        runOnUiThread {
            if (which == 0) SessionState.setStart(nd, addr) else SessionState.setEnd(nd, addr)
            Toast.makeText(this, "Set.", Toast.LENGTH_SHORT).show()
        }
    }
}
