/*
 * Drives the app's main menu: all fourteen buttons and the keyboard field's Enter key feed one
 * dispatcher, doChoice, which keeps the first letter and then opens a screen, loads the demo map
 * or computes a route. The input mode lives in SessionState, so the toggle listener and onResume
 * both reapply it through applyInputModeUi, which swaps the two panels and redraws the ASCII
 * banner. Route searches run on a plain background thread, and the RouteResult is posted back to
 * the UI thread for showRouteResult. Most entries first pass through needMap, which blocks them
 * until a map is loaded.
 */
package org.dradeza.maptruth.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.dradeza.maptruth.databinding.ActivityMainBinding
import org.dradeza.maptruth.engine.Router
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.model.RouteResult
import org.dradeza.maptruth.util.GeoUtils

/** Main menu: touch mode, or keyboard entry (with the entry bar shown). */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener can fire, so every later method may use it
     * directly.
     */
    private lateinit var vb: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vb = ActivityMainBinding.inflate(layoutInflater)
        setContentView(vb.root)

        // The toggle group reports the button being unchecked as well as the one being checked, so
        // only the checked event changes the mode.
        vb.inputModeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            when (checkedId) {
                vb.btnModeTouch.id -> SessionState.setInputMode(SessionState.InputMode.TOUCH)
                vb.btnModeKeyboard.id -> SessionState.setInputMode(SessionState.InputMode.KEYBOARD)
            }
            applyInputModeUi()
        }

        // Same order as the ASCII main menu.
        vb.btn1.setOnClickListener { doChoice("A") }   // Download
        vb.btn2.setOnClickListener { doChoice("B") }   // Start
        vb.btn3.setOnClickListener { doChoice("C") }   // End
        vb.btn4.setOnClickListener { doChoice("D") }   // Least turns
        vb.btn5.setOnClickListener { doChoice("E") }   // Shortest
        vb.btn6.setOnClickListener { doChoice("F") }   // ASCII map
        vb.btn7.setOnClickListener { doChoice("G") }   // Directions
        vb.btn8.setOnClickListener { doChoice("H") }   // POI
        vb.btn9.setOnClickListener { doChoice("I") }   // Load file
        vb.btn10.setOnClickListener { doChoice("J") }  // Demo
        vb.btn11.setOnClickListener { doChoice("K") }  // Trip history
        vb.btn12.setOnClickListener { doChoice("L") }  // GPS navigate (live)
        vb.btn13.setOnClickListener { doChoice("M") }  // Settings
        vb.btn14.setOnClickListener { doChoice("N") }  // Walking

        // Accepts either the soft keyboard's GO action or a hardware Enter on key down, so one
        // Enter press yields a single choice; returning true consumes the event.
        vb.keyboardInput.setOnEditorActionListener { _, actionId, event ->
            val fromEnter = actionId == EditorInfo.IME_ACTION_GO ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (fromEnter) {
                val choice = vb.keyboardInput.text.toString().trim()
                // The field is cleared before dispatch, so it is already empty when the user
                // returns from whatever screen the choice opens.
                vb.keyboardInput.setText("")
                doChoice(choice)
                true
            } else false
        }
    }

    override fun onResume() {
        super.onResume()
        refreshBanner()
        applyInputModeUi()
    }

    private fun applyInputModeUi() {
        // Keyboard mode disables and dims the buttons as well as hiding their panel, so taps
        // cannot bypass typed entry.
        if (SessionState.isTouch) {
            vb.inputModeToggle.check(vb.btnModeTouch.id)
            vb.touchMenuPanel.visibility = View.VISIBLE
            vb.keyboardPanel.visibility = View.GONE
            setTouchEnabled(true)
        } else {
            vb.inputModeToggle.check(vb.btnModeKeyboard.id)
            vb.touchMenuPanel.visibility = View.GONE
            vb.keyboardPanel.visibility = View.VISIBLE
            setTouchEnabled(false)
            vb.keyboardInput.requestFocus()
        }
        refreshBanner()
    }

    private fun setTouchEnabled(en: Boolean) {
        listOf(
            vb.btn1, vb.btn2, vb.btn3, vb.btn4, vb.btn5, vb.btn6, vb.btn7,
            vb.btn8, vb.btn9, vb.btn10, vb.btn11, vb.btn12, vb.btn13, vb.btn14,
        ).forEach {
            it.isEnabled = en
            // Disabled buttons drop to 35% opacity so the disabled state is visible.
            it.alpha = if (en) 1f else 0.35f
        }
    }

    /**
     * Prepends the live SessionState status to a fixed menu text; it is re-run after a demo load
     * or route result so the status reflects the new state.
     */
    private fun refreshBanner() {
        val menu = buildString {
            append(SessionState.statusBanner())
            append("  A. Download / Update Map          H. Search Points of Interest\n")
            append("  B. Set START Destination          I. Load Map from File\n")
            append("  C. Set END Destination            J. Load Demo Sample Map\n")
            append("  D. Route: Least Turns             K. Trip History\n")
            append("  E. Route: Shortest Distance       L. GPS Navigate (live)\n")
            append("  F. Show ASCII Map                 M. Settings\n")
            append("  G. Turn-by-Turn Directions        N. Route: Walking\n")
            append("  Q. Quit\n")
            append("------------------------------------------------------------------------------\n")
            append(
                if (SessionState.isKeyboard) {
                    " KEYBOARD MODE — type letter A-N or Q + ENTER (touch disabled)\n"
                } else {
                    " TOUCH MODE — tap a menu button (keyboard entry hidden)\n"
                },
            )
        }
        vb.asciiBanner.setAscii(menu)
        vb.asciiBanner.setTextSizeSp(10f)
    }

    /**
     * Shows the hint toast and returns false when no map is loaded, letting each caller skip its
     * action in a single expression.
     */
    private fun needMap(): Boolean {
        if (SessionState.map.isLoaded) return true
        toast("Load a map first (A / I / J).")
        return false
    }

    private fun doChoice(raw: String) {
        // Only the first non-blank character counts, in upper case: " quit" becomes "Q" and
        // finishes, "d2" becomes "D". Blank input returns without touching the status line.
        val c = raw.trim().uppercase().take(1)
        if (c.isEmpty()) return
        vb.statusLine.text = " Choice: $c"
        when (c) {
            "A" -> startActivity(Intent(this, DownloadMapActivity::class.java))
            "B" -> if (needMap()) startActivity(
                Intent(this, SetDestActivity::class.java).putExtra("which", 0),
            )
            "C" -> if (needMap()) startActivity(
                Intent(this, SetDestActivity::class.java).putExtra("which", 1),
            )
            "D" -> if (needMap()) runRoute(RouteMode.LEAST_TURNS)
            "E" -> if (needMap()) runRoute(RouteMode.SHORTEST)
            "F" -> if (needMap()) startActivity(Intent(this, AsciiMapActivity::class.java))
            "G" -> {
                // Directions need only a computed route, not a separate map check.
                if (SessionState.route == null) {
                    toast("Calculate a route first (D / E / N).")
                    return
                }
                startActivity(Intent(this, TurnByTurnActivity::class.java))
            }
            "H" -> if (needMap()) startActivity(Intent(this, PoiSearchActivity::class.java))
            "I" -> startActivity(Intent(this, LoadMapActivity::class.java))
            "J" -> {
                // The banner is redrawn only on success, because loadDemo changes the session
                // state it shows.
                if (SessionState.loadDemo()) {
                    toast("Demo loaded. Start=Main & 1st  End=4th & 5th")
                    refreshBanner()
                } else toast("Demo load failed.")
            }
            "K" -> startActivity(Intent(this, TripHistoryActivity::class.java))
            "L" -> if (needMap()) {
                // Live navigation requires both an END node and an existing route; node numbers
                // below 1 are treated as unset here and in runRoute.
                if (SessionState.route == null || SessionState.endNd < 1) {
                    toast("Set END and calculate a route first.")
                } else {
                    startActivity(Intent(this, GpsNavActivity::class.java))
                }
            }
            "M" -> startActivity(Intent(this, SettingsActivity::class.java))
            "N" -> if (needMap()) runRoute(RouteMode.WALKING)
            "Q", "X" -> finish()
            else -> toast("Unknown choice. Use A–N or Q.")
        }
    }

    private fun runRoute(mode: RouteMode) {
        // Both endpoints must be set before searching; either one below 1 stops the search with a
        // toast.
        if (SessionState.startNd < 1 || SessionState.endNd < 1) {
            toast("Set start and end first.")
            return
        }
        vb.statusLine.text = " Finding route: ${mode.label}…"
        // The search runs off the UI thread so the menu stays responsive. Views may only be
        // touched on the UI thread, so the result is handed back through runOnUiThread.
        Thread {
            val r = SessionState.computeRoute(mode)
            runOnUiThread { showRouteResult(r, mode) }
        }.start()
    }

    private fun showRouteResult(r: RouteResult?, mode: RouteMode) {
        // A null result means the search found no path between the chosen endpoints.
        if (r == null) {
            toast("No route found.")
            vb.statusLine.text = " No route found."
            return
        }
        val msg = when (mode) {
            RouteMode.LEAST_TURNS -> " Route found: ${r.segments} segments (least turns)."
            RouteMode.WALKING -> {
                // Walking shows the summed path length and a minutes estimate from
                // GeoUtils.walkingMinutes.
                val d = Router.totalDistanceM(SessionState.map, r.path)
                " Walking: ${SessionState.formatDist(d)} (~${GeoUtils.walkingMinutes(d)} min), ${r.segments} segs."
            }
            else -> {
                // For SHORTEST the route's cost is shown as the distance; any other mode reaching
                // this branch has its length summed from the path instead.
                val d = if (mode == RouteMode.SHORTEST) r.cost else Router.totalDistanceM(SessionState.map, r.path)
                " Route found: ${r.segments} segments, ~${SessionState.formatDist(d)}."
            }
        }
        // The toast drops the leading space that the status line keeps, matching the other status
        // texts.
        toast(msg.trim())
        vb.statusLine.text = msg
        refreshBanner()
    }

    /**
     * Short toast tied to this activity, used for every error and confirmation message.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
