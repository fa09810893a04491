/*
 * Shows an ASCII rendering of the map held in SessionState, driven by on-screen buttons and, in
 * keyboard mode, by single characters typed into a capture field. Button and key handlers change
 * the zoom, the POI cursor or the help flag, then call redraw(). redraw() renders through
 * AsciiMapRenderer, stores the visible POI indices and the map centre, reconciles the selection
 * with what is visible, and writes the zoom and the highlighted POI back to SessionState. The S
 * and E actions snap the selected POI to the road network and store it as the route start or end.
 * R asks SessionState to compute the route.
 */
package org.dradeza.maptruth.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivityAsciiMapBinding
import org.dradeza.maptruth.engine.AsciiMapRenderer
import org.dradeza.maptruth.engine.SessionState
import kotlin.math.max
import kotlin.math.min

/**
 * Map screen: ASCII map with the Zoom/POI bar ALWAYS visible.
 * Touch: tap [+] [-] [0] [<POI] [POI>] [S] [E] [HELP]. Keyboard: same actions via keys.
 */
class AsciiMapActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or redraw can use it.
     */
    private lateinit var binding: ActivityAsciiMapBinding

    /**
     * Zoom multiplier, restored from SessionState.mapZoom in onCreate and written back on every
     * redraw; zoomIn and zoomOut keep it between 0.1 and 32.
     */
    private var zoom = 1.0
    private var showHelp = false
    /**
     * POI index, compared with each POI's index field; a value of 0 or less means nothing is
     * selected. It takes precedence over poiCur in redraw and in S/E.
     */
    private var selectedPoiId = 0
    private var poiCur = 0 // 1-based index into visPoi (0 = none)

    /**
     * Map centre reported by the last render; used for the distance line of the highlighted POI.
     */
    private var ctrLat = 0.0
    private var ctrLon = 0.0
    /**
     * POI indices the last render reported as visible, in the renderer's order. Only redraw
     * replaces this list, so cycling and S/E act on what was last drawn.
     */
    private var visPoi: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAsciiMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        zoom = SessionState.mapZoom
        // Always show controls on map (even in Keyboard mode)
        binding.zoomBar.visibility = View.VISIBLE
        binding.poiBar.visibility = View.VISIBLE

        // Each handler changes state and then redraws. The S, E and R handlers redraw inside their
        // own methods.
        binding.btnZoomIn.setOnClickListener { zoomIn(); redraw() }
        binding.btnZoomOut.setOnClickListener { zoomOut(); redraw() }
        binding.btnZoomReset.setOnClickListener { zoom = 1.0; redraw() }
        binding.btnPoiPrev.setOnClickListener { cyclePoi(-1); redraw() }
        binding.btnPoiNext.setOnClickListener { cyclePoi(1); redraw() }
        binding.btnSetS.setOnClickListener { setFromSelectedPoi(true) }
        binding.btnSetE.setOnClickListener { setFromSelectedPoi(false) }
        binding.btnRoute.setOnClickListener { recalcRoute() }
        binding.btnHelp.setOnClickListener { showHelp = !showHelp; redraw() }
        binding.btnBack.setOnClickListener { finish() }

        // Key capture: the last typed character is handled as a key press
        binding.keyCapture.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) return
                val ch = s.last()
                // Clearing the field keeps one keystroke per change. The clear fires
                // afterTextChanged again with empty text, and the isEmpty guard above ends that
                // call.
                s.clear()
                handleKey(ch)
            }
        })

        applyModeUi()
        redraw()
    }

    /**
     * Reruns mode setup and rendering so the screen reflects SessionState on return, including
     * mode, start/end and route. On first launch this repeats the work done at the end of
     * onCreate.
     */
    override fun onResume() {
        super.onResume()
        applyModeUi()
        redraw()
    }

    private fun applyModeUi() {
        // Touch/adaptive on map: tap controls remain; keyboard capture only if keyboard mode
        binding.zoomBar.visibility = View.VISIBLE
        binding.poiBar.visibility = View.VISIBLE
        // In keyboard mode the capture field is shown and focused, and the soft keyboard is
        // requested implicitly. Otherwise the field is removed from layout.
        if (SessionState.isKeyboard) {
            binding.keyCapture.visibility = View.VISIBLE
            binding.keyCapture.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.keyCapture, InputMethodManager.SHOW_IMPLICIT)
        } else {
            binding.keyCapture.visibility = View.GONE
        }
    }

    private fun handleKey(ch: Char) {
        // Lowercasing makes 'S' and 's' equivalent. S, E, R and Q return early because their
        // handlers redraw or finish; unrecognised keys still redraw.
        when (ch.lowercaseChar()) {
            'i' -> showHelp = !showHelp
            '+', '=' -> zoomIn()
            '-', '_' -> zoomOut()
            '0' -> zoom = 1.0
            ',', 'h', '<' -> cyclePoi(-1)
            '.', 'l', '>' -> cyclePoi(1)
            's' -> { setFromSelectedPoi(true); return }
            'e' -> { setFromSelectedPoi(false); return }
            'r' -> { recalcRoute(); return }
            'q', '\n', '\r' -> { finish(); return }
            else -> {}
        }
        redraw()
    }

    /**
     * Each step multiplies or divides by 1.25: 1.0 → 1.25 → 1.5625 going in, and 1.0 → 0.8 → 0.64
     * going out.
     */
    private fun zoomIn() { zoom = min(32.0, zoom * 1.25) }
    private fun zoomOut() { zoom = max(0.1, zoom / 1.25) }

    /**
     * poiCur is 1-based and wraps in both directions. From 0 it is first set to 1 before the step,
     * so with three POIs a forward press selects the second entry. A backward press goes 1 → 0 →
     * 3, and a forward press from 3 goes to 4 → 1.
     */
    private fun cyclePoi(dir: Int) {
        if (visPoi.isEmpty()) {
            toast("No POIs on this view — zoom out or pan (set start/route).")
            return
        }
        if (poiCur < 1) poiCur = 1
        poiCur += dir
        if (poiCur < 1) poiCur = visPoi.size
        if (poiCur > visPoi.size) poiCur = 1
        selectedPoiId = visPoi[poiCur - 1]
        SessionState.hlPoi = selectedPoiId
    }

    /**
     * Picks the POI in this order: selectedPoiId, then the cursor entry, then the first visible
     * POI. If the index is not in map.pois, it retries with the visible entry at the cursor,
     * clamped to the list.
     */
    private fun setFromSelectedPoi(start: Boolean) {
        // Prefer currently selected POI (O)
        var pi = selectedPoiId
        if (pi <= 0 && poiCur in 1..visPoi.size) pi = visPoi[poiCur - 1]
        // Bootstrap: if markers are shown but nothing selected, select the first one
        if (pi <= 0 && visPoi.isNotEmpty()) {
            pi = visPoi[0]
            poiCur = 1
            selectedPoiId = pi
        }
        if (pi <= 0) {
            toast("Select a POI first: use <POI> / POI> or , . keys (O = selected).")
            return
        }
        val poi = SessionState.map.pois.find { it.index == pi }
        if (poi == null) {
            // Try bootstrap by current visible index once more
            if (visPoi.isNotEmpty()) {
                val idx = (poiCur - 1).coerceIn(0, visPoi.lastIndex)
                pi = visPoi[idx]
                selectedPoiId = pi
                setFromSelectedPoi(start)
                return
            } else {
                toast("POI #$pi not found."); return
            }
        }

        // The opposite endpoint's node is passed to snapPoiToRoad: a start snap gets endNd and an
        // end snap gets startNd. POI-to-road links are built first.
        val exclude = if (start) SessionState.endNd else SessionState.startNd
        // Ensure POI↔road links exist
        SessionState.map.linkPoisToRoadNetwork()
        val res = SessionState.map.snapPoiToRoad(pi, exclude)
        if (res == null) {
            toast("Could not connect POI to road (nodes=${SessionState.map.nodeCount} edges=${SessionState.map.edgeCount}). Reload/download map.")
            return
        }
        // The result is the snapped node, its label and the road distance. A positive distance is
        // shown formatted; otherwise the toast says "(on network)".
        val (snapNd, nm, distM) = res
        if (start) {
            SessionState.setStart(snapNd, nm)
            toast("Start ← $nm" + if (distM > 0) " via road ${SessionState.formatDist(distM)}" else " (on network)")
        } else {
            SessionState.setEnd(snapNd, nm)
            toast("End ← $nm" + if (distM > 0) " via road ${SessionState.formatDist(distM)}" else " (on network)")
        }
        SessionState.hlPoi = pi
        selectedPoiId = pi
        redraw()
    }

    private fun recalcRoute() {
        // Node ids below 1 mean that endpoint is unset.
        if (SessionState.startNd < 1 || SessionState.endNd < 1) {
            toast("Set Start and End first (select POI, then S / E).")
            return
        }
        val r = SessionState.computeRoute(SessionState.routeMode)
        toast(if (r != null) "Route recalculated (${r.segments} segs)." else "No route.")
        redraw()
    }

    /**
     * The help view returns before rendering, so visPoi, the cursor and the selection stay as they
     * were.
     */
    private fun redraw() {
        SessionState.mapZoom = zoom
        binding.lblZoom.text = "${formatZoom(zoom)}x"

        if (showHelp) {
            binding.mapAscii.setAscii(
                """
                ============================================================================
                  MAP KEY BINDINGS  (press I again to return to map)
                ============================================================================
                  +/= zoom in   -/_ zoom out   0 reset zoom
                  Touch zoom bar ALWAYS available (even in Keyboard mode)

                  Left/Right (or , . H L)  cycle POIs nearest→farthest  (O = selected)
                  S  set START from selected POI    E  set END from selected POI
                  R  recalculate route
                  ENTER / Q  menu     I  toggle this help

                  Symbols: S Start  E End  * Route  @ POI  O Selected   North at top
                  Mode: ${if (SessionState.isTouch) "TOUCH" else "KEYBOARD"} (zoom/POI/S/E still tappable)
                ============================================================================
                """.trimIndent()
            )
            return
        }

        val route = SessionState.route?.path ?: emptyList()
        // The hint is the selected id if set, else the cursor entry, else 0. It tells the first
        // render which POI to mark.
        val hlHint = if (selectedPoiId > 0) selectedPoiId else if (poiCur in 1..visPoi.size) visPoi[poiCur - 1] else 0

        val res = AsciiMapRenderer.render(
            SessionState.map,
            SessionState.startNd,
            SessionState.endNd,
            route,
            hlHint,
            zoom
        )
        visPoi = res.visiblePoiIndices
        ctrLat = res.centerLat
        ctrLon = res.centerLon

        // Sync cursor with last tapped / selected POI if visible
        if (selectedPoiId > 0) {
            val idx = visPoi.indexOf(selectedPoiId)
            poiCur = if (idx >= 0) idx + 1 else 0
            // an off-view selection leaves the cursor at "none"
        } else if (visPoi.isNotEmpty() && poiCur == 0) {
            poiCur = 1
            selectedPoiId = visPoi[0]
        }
        if (poiCur > visPoi.size) poiCur = visPoi.size
        // Returns the POI to highlight and fixes the selection to match. If the selected POI 17 is
        // off-view and visPoi is [4, 9], poiCur is 0, so the last branch selects 4 and sets poiCur
        // to 1.
        val hlNow = run {
            if (selectedPoiId > 0 && visPoi.contains(selectedPoiId)) selectedPoiId
            else if (poiCur in 1..visPoi.size) {
                val v = visPoi[poiCur - 1]; selectedPoiId = v; v
            } else if (visPoi.isNotEmpty()) {
                selectedPoiId = visPoi[0]; poiCur = 1; selectedPoiId
            } else 0
        }
        SessionState.hlPoi = hlNow

        val legend = AsciiMapRenderer.legendLine(SessionState.map.cityName, zoom) + "\n"
        val sb = StringBuilder()
        sb.append(" S: ${SessionState.startLabel().padEnd(34)} E: ${SessionState.endLabel()}\n")
        sb.append(" ----------------------------------------------------------------------------\n")
        if (hlNow > 0) {
            sb.append(AsciiMapRenderer.poiDistanceLine(SessionState.map, hlNow, SessionState.startNd, ctrLat, ctrLon, SessionState.useMetric))
            // Shows the cursor position, such as "2/5", or "off-view" when the cursor is outside
            // the visible list.
            val selNo = if (poiCur in 1..visPoi.size) "$poiCur/${visPoi.size}" else "off-view"
            sb.append("  sel=$selNo  [S]=Start [E]=End from this POI\n")
        } else {
            sb.append(" POI: (none on this map view) — zoom out or set a route to see POIs\n")
        }
        sb.append(" ----------------------------------------------------------------------------\n")
        sb.append(" Zoom: touch +/-/0 always  |  POI: < >  |  S/E from O  |  R route  |  Q back\n")

        // Recompute render if hlNow changed
        val ascii = if (hlNow != hlHint) AsciiMapRenderer.render(
            SessionState.map, SessionState.startNd, SessionState.endNd, route, hlNow, zoom
        ).ascii else res.ascii

        binding.mapAscii.setAscii(legend + ascii + sb.toString())
        binding.mapAscii.setTextSizeSp(9.5f)
    }

    /**
     * Whole values print without decimals (2.0 → "2"). Other values use three significant digits
     * (1.5625 → "1.56", 0.8 → "0.800").
     */
    private fun formatZoom(z: Double): String = if (z == z.toLong().toDouble()) z.toLong().toString() else "%.3g".format(z)

    private fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
}
