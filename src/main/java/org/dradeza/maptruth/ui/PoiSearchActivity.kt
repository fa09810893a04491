/*
 * Lets the user find points of interest in SessionState.map by keyword and make one the route's
 * Start or End. search() scores each POI against the keyword, breaks ties by distance from the
 * current Start node, and lists the top 40. An entry that is an ID, or S plus an ID, goes to
 * pick() instead. pick() snaps that POI to a road node against the opposite endpoint, stores it in
 * SessionState and closes the screen.
 */
package org.dradeza.maptruth.ui

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivitySimpleFormBinding
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.util.GeoUtils

class PoiSearchActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySimpleFormBinding
    /**
     * POI indices of the listed hits in display order, replaced on every search.
     */
    private var results: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = " Search Points of Interest"
        binding.subtitle.text = " Keyword (blank=nearest list). [#]=End  [S#]=Start"
        binding.btnPrimary.text = "Search"
        binding.btnSecondary.text = "Back"
        binding.btnSecondary.setOnClickListener { finish() }
        binding.btnPrimary.setOnClickListener { search() }
        binding.inputField.hint = " keyword or S12 or 12 "
        // Only the GO key is handled, and returning true consumes it; any other action returns
        // false and is left to the default handling.
        binding.inputField.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO) {
                val s = binding.inputField.text.toString().trim()
                // The text is not uppercased yet, so the (?i) flag lets "s12" match as well as
                // "S12".
                if (s.matches(Regex("(?i)s\\d+")) ||
                    s.toIntOrNull() != null
                ) pick(s) else search()
                true
            } else false
        }
        if (SessionState.map.poiCount < 1) binding.resultText.text = " No POI data."
        else search()
    }

    private fun search() {
        val map = SessionState.map
        if (map.poiCount < 1) { binding.resultText.text = " No POI data."; return }
        val q = binding.inputField.text.toString().trim().uppercase()
        // A purely numeric or S-number entry never reaches keyword matching, so such text cannot
        // be searched as a name.
        if (q.matches(Regex("S\\d+")) || q.toIntOrNull() != null) { pick(q); return }

        data class Hit(
            val idx: Int,
            val typ: String,
            val name: String,
            val dist: Int,
            val scr: Int
        )
        val hits = mutableListOf<Hit>()
        for (p in map.pois) {
            val nm = p.name.uppercase()
            val tp = p.typ.uppercase()
            /**
             * Scores rank exact name 100, name substring 90, exact type 85 and type substring 80,
             * and a POI matching none is skipped. A blank query gives every POI 50, so the list is
             * ordered purely by distance.
             */
            val sc = when {
                q.isEmpty() -> 50
                nm == q -> 100
                nm.contains(q) -> 90
                tp == q -> 85
                tp.contains(q) -> 80
                else -> continue
            }
            /**
             * A POI keeps this large distance when no Start is set or a node cannot be resolved,
             * so it sorts after POIs with a real distance at the same score; its Dist shows "-".
             */
            var d = 1000000000
            /**
             * A Start node below 1 counts as unset, so every hit keeps the large placeholder
             * distance.
             */
            if (SessionState.startNd >= 1) {
                val sn = map.nodeOrNull(SessionState.startNd)
                val pn = map.nodeOrNull(p.nodeIndex)
                if (sn != null && pn != null)
                    d = GeoUtils.distanceM(sn.lat, sn.lon, pn.lat, pn.lon)
            }
            hits.add(Hit(p.index, p.typ, p.name, d, sc))
        }
        // Higher score comes first, then the nearer POI. For example, two name-substring hits at
        // 300 m and 1200 m both score 90, and the 300 m one is listed first.
        hits.sortWith(compareByDescending<Hit> { it.scr }.thenBy { it.dist })
        val top = hits.take(40)
        results = top.map { it.idx }
        val sb = StringBuilder()
        sb.append(" ID   Type            Name                        Dist     Rel%\n")
        sb.append("--------------------------------------------------------------------\n")
        for (h in top) {
            sb.append(
                String.format(
                    " %4d %-15s %-28s %-8s %3d%%\n",
                    h.idx, h.typ.take(15), h.name.take(28),
                    if (h.dist >= 1000000000) "-" else GeoUtils.formatDist(h.dist, SessionState.useMetric), h.scr
                )
            )
        }
        sb.append("\n Type ID to set End, or S# for Start, then Search/OK.\n")
        binding.resultText.text = sb.toString()
    }

    /**
     * Input "S12" sets Start from POI 12, snapped with the End node as the other endpoint. Input
     * "12" sets End, snapped with the Start node. Input that does not parse to a number returns
     * silently and leaves the screen open.
     */
    private fun pick(raw: String) {
        val map = SessionState.map
        val t = raw.trim().uppercase()
        if (t.startsWith("S")) {
            val pn = t.drop(1).toIntOrNull() ?: return
            map.linkPoisToRoadNetwork()
            val snapped = map.snapPoiToRoad(pn, SessionState.endNd)
            // The screen stays open on failure, so the user can try another POI.
            if (snapped == null) {
                toast("Could not connect POI to road"); return
            }
            SessionState.setStart(snapped.first, snapped.second); toast("Start ← ${snapped.second}"); finish()
        } else {
            val pn = t.toIntOrNull() ?: return
            map.linkPoisToRoadNetwork()
            val snapped = map.snapPoiToRoad(pn, SessionState.startNd)
            if (snapped == null) {
                toast("Could not connect POI to road"); return
            }
            SessionState.setEnd(snapped.first, snapped.second); toast("End ← ${snapped.second}"); finish()
        }
    }

    /**
     * Shows a short toast with the given message.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
