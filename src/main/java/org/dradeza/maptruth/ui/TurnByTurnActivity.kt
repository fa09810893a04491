/*
 * Renders the current SessionState route as a monospaced text sheet. The steps come from
 * Router.buildTurnByTurn. Each step is printed with its distance in the chosen units, and a total
 * is added at the end. Walking routes also get a time estimate. It renders once, in onCreate.
 */
package org.dradeza.maptruth.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivityTurnByTurnBinding
import org.dradeza.maptruth.engine.Router
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.util.GeoUtils

class TurnByTurnActivity : AppCompatActivity() {

    private lateinit var b: ActivityTurnByTurnBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTurnByTurnBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        render()
    }

    private fun render() {
        val route = SessionState.route
        // A path with fewer than two nodes has no segment to describe, so only a placeholder is
        // shown.
        if (route == null || route.path.size < 2) {
            b.tbtAscii.setAscii(" No route.")
            return
        }

        val map   = SessionState.map
        val steps = Router.buildTurnByTurn(map, route)
        val asciiBuf = StringBuilder()

        asciiBuf.appendLine(" MapTruth - Turn-by-Turn  [${map.cityName}]")
        asciiBuf.appendLine(" Mode: ${route.mode.label}")
        asciiBuf.appendLine(" From: ${SessionState.startLabel()}")
        asciiBuf.appendLine("   To: ${SessionState.endLabel()}")
        asciiBuf.appendLine("------------------------------------------------------------")

        // The total is the sum of the step distances, so it matches the listed steps. For example,
        // steps of 120 m and 380 m give 500.
        var tot = 0
        for (s in steps) {
            tot += s.distM
            // %2d right-aligns step numbers below 10, so the step text lines up for up to 99
            // steps.
            asciiBuf.append(
                "  %2d. %s on %s (%s)".format(s.number, s.instruction, s.road,
                    GeoUtils.formatDist(s.distM, SessionState.useMetric))
            )
            if (s.intersections > 0) asciiBuf.append(" [${s.intersections} intersect.]")
            asciiBuf.appendLine()
        }

        asciiBuf.appendLine("------------------------------------------------------------")
        asciiBuf.appendLine(" Total: ${GeoUtils.formatDist(tot, SessionState.useMetric)}")

        // Only walking routes get a time estimate, derived from the summed distance.
        if (route.mode == RouteMode.WALKING) {
            val mins = GeoUtils.walkingMinutes(tot)
            asciiBuf.appendLine(" Walking time: approx $mins min")
        }

        asciiBuf.appendLine(" Arrive at: ${SessionState.endLabel()}")

        b.tbtAscii.setAscii(asciiBuf.toString())
        // A small text size lets the 60-character separator lines fit on narrow screens.
        b.tbtAscii.setTextSizeSp(11f)
    }
}
