package org.dradeza.maptruth.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.dradeza.maptruth.databinding.ActivityGpsNavBinding
import org.dradeza.maptruth.engine.AsciiMapRenderer
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.model.NavStatus
import org.dradeza.maptruth.nav.NavigationEngine
import org.dradeza.maptruth.util.GeoUtils

/** GPS turn-by-turn navigation drawn on an ASCII map. */
class GpsNavActivity : AppCompatActivity() {

    /**
     * Created from the layout in onCreate before anything else touches the views.
     */
    private lateinit var binding: ActivityGpsNavBinding
    private lateinit var fused: FusedLocationProviderClient
    /**
     * Null only until onCreate builds the first engine; forceReroute later replaces it, and fixes
     * always go to whichever engine is current.
     */
    private var engine: NavigationEngine? = null
    /**
     * Null until the first fix arrives; forceReroute refuses to run while either coordinate is
     * still null.
     */
    private var lastLat: Double? = null
    private var lastLon: Double? = null
    private var zoom = 4.0
    /**
     * Defaults to 60, is replaced by the stored preference in onCreate, is handed to every engine,
     * and is shown in the legend line.
     */
    private var offRouteM = 60

    /**
     * Registered on the main looper in startUpdates, so onFix runs on the UI thread; a result
     * without a last location is ignored.
     */
    private val locCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            onFix(loc)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGpsNavBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Assigned before the route check below, so onDestroy can still call removeLocationUpdates
        // when the activity finishes early.
        fused = LocationServices.getFusedLocationProviderClient(this)
        offRouteM = getSharedPreferences("maptruth", MODE_PRIVATE)
            .getInt("off_route_m", 60)

        val route = SessionState.route
        // An end node below 1 counts as no destination; returning right after finish() keeps the
        // engine from being built with a null route.
        if (route == null || SessionState.endNd < 1) {
            toast("No route — go back and calculate one.")
            finish()
            return
        }

        val eng = NavigationEngine(
            SessionState.map,
            route,
            SessionState.endNd,
            SessionState.routeMode,
            offRouteM,
        )
        // Keeps SessionState in step with the engine's own reroutes, so redrawMap draws the path
        // the engine is now following.
        eng.onRouteRecalculated = { newRoute ->
            SessionState.route = newRoute
            runOnUiThread { toast("Directions recalibrated (missed turn / off route).") }
        }
        // UI updates are wrapped in runOnUiThread, so they reach the views on the main thread
        // whichever thread the engine reports from.
        eng.onStatus = { st ->
            runOnUiThread { applyStatus(st) }
        }
        engine = eng

        binding.btnStopNav.setOnClickListener { finish() }
        binding.btnRecenter.setOnClickListener { redrawMap() }
        binding.btnForceReroute.setOnClickListener { forceReroute() }

        // Each typed character acts as a one-key command, and only the last character is read; for
        // example, typing "R" lowercases to 'r' and reroutes.
        binding.keyCapture.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) return
                when (s.last().lowercaseChar()) {
                    'q' -> finish()
                    'r' -> forceReroute()
                    'c' -> redrawMap()
                }
                // Clearing fires this watcher again with empty text, which the guard above returns
                // on; unknown keys are also cleared so the field never builds up text.
                s.clear()
            }
        })

        applyModeUi()
        ensurePermissionAndStart()
    }

    /**
     * Touch mode shows buttons; otherwise the hidden-key field is shown, focused and given the
     * soft keyboard so key presses reach the watcher.
     */
    private fun applyModeUi() {
        if (SessionState.isTouch) {
            binding.touchNavControls.visibility = View.VISIBLE
            binding.keyCapture.visibility = View.GONE
        } else {
            binding.touchNavControls.visibility = View.GONE
            binding.keyCapture.visibility = View.VISIBLE
            binding.keyCapture.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.keyCapture, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Only fine location is checked, but both fine and coarse are requested together.
     */
    private fun ensurePermissionAndStart() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_PERM,
            )
        } else {
            startUpdates()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Success depends only on the first result, which is fine location because it comes first
        // in the requested array; any other outcome ends navigation.
        if (requestCode == REQ_PERM && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startUpdates()
        } else {
            toast("Location permission required for GPS navigation.")
            finish()
        }
    }

    private fun startUpdates() {
        // Asks for a fix about every 1500 ms, no faster than every 800 ms, and only after the
        // device has moved at least 3 m.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1500L)
            .setMinUpdateIntervalMillis(800L)
            .setMinUpdateDistanceMeters(3f)
            .build()
        fused.requestLocationUpdates(req, locCallback, Looper.getMainLooper())
        // Feeds the cached last location, if there is one, so the engine can report before the
        // first fresh update arrives.
        fused.lastLocation.addOnSuccessListener { loc: Location? ->
            loc?.let { onFix(it) }
        }
        // Placeholder text that stays until applyStatus writes the first instruction.
        binding.navInstruction.text = "Acquiring GPS fix…"
    }

    private fun onFix(loc: Location) {
        lastLat = loc.latitude
        lastLon = loc.longitude
        // -1 marks a missing bearing, since real bearings lie between 0 and 360.
        val heading = if (loc.hasBearing()) loc.bearing else -1f
        engine?.updateLocation(loc.latitude, loc.longitude, heading)
    }

    private fun applyStatus(st: NavStatus) {
        lastStatus = st
        // Both distances are formatted in metres or imperial units, following the session setting.
        val distTo = GeoUtils.formatDist(st.distToManeuverM, SessionState.useMetric)
        val remain = GeoUtils.formatDist(st.distRemainingM, SessionState.useMetric)
        binding.navInstruction.text = buildString {
            append(st.instruction)
            if (st.road.isNotBlank()) append(" on ").append(st.road)
        }
        binding.navMeta.text = buildString {
            append(" In ").append(distTo)
            append("  |  Remaining ").append(remain)
            append("  |  Step ").append(st.stepIndex).append("/").append(st.totalSteps)
            append("  |  ").append(if (st.onRoute) "ON ROUTE" else "OFF ROUTE")
            if (st.recalculating) append("  |  RECALCULATING")
            append("\n")
            append(" > = GPS  * = route  S/E start/end  threshold ").append(offRouteM).append("m")
        }
        // Centers on the position carried in the status rather than on the raw fix kept in lastLat
        // and lastLon.
        redrawMap(st.lat, st.lon)
        // Shows a toast on every status that has arrived set, not just the first one.
        if (st.arrived) toast("Arrived!")
    }

    private var lastStatus: NavStatus? = null

    /**
     * The defaults use the last raw fix, so the Recenter button and the 'c' key redraw around the
     * GPS position; a missing route draws with an empty path.
     */
    private fun redrawMap(lat: Double? = lastLat, lon: Double? = lastLon) {
        val path = SessionState.route?.path ?: emptyList()
        val result = AsciiMapRenderer.render(
            SessionState.map,
            SessionState.startNd,
            SessionState.endNd,
            path,
            0,
            zoom,
            lat,
            lon,
        )
        val header = buildString {
            append(" MapTruth GPS Nav [").append(SessionState.map.cityName).append("]  zoom ")
                .append("%.2g".format(zoom)).append("x\n")
        }
        binding.navAscii.setAscii(header + result.ascii)
        binding.navAscii.setTextSizeSp(9.5f)
    }

    /**
     * Builds a new route from the current fix to the same destination and swaps in a fresh engine,
     * so later fixes skip the old engine entirely.
     */
    private fun forceReroute() {
        val lat = lastLat
        val lon = lastLon
        if (lat == null || lon == null) {
            toast("No GPS fix yet.")
            return
        }
        val snap = SessionState.map.nearestNode(lat, lon, SessionState.endNd)
        // A snapped node below 1 means no usable map node, so nothing is changed.
        if (snap < 1) {
            toast("Cannot snap to map.")
            return
        }
        // The start must be moved to the snapped node before computeRoute, because the route is
        // calculated from the session's start.
        SessionState.setStart(snap, "GPS")
        val newRoute = SessionState.computeRoute(SessionState.routeMode)
        if (newRoute == null) {
            toast("Reroute failed.")
            return
        }
        val eng = NavigationEngine(SessionState.map, newRoute, SessionState.endNd, SessionState.routeMode, offRouteM)
        eng.onRouteRecalculated = { nr ->
            SessionState.route = nr
            runOnUiThread { toast("Directions recalibrated.") }
        }
        eng.onStatus = { st -> runOnUiThread { applyStatus(st) } }
        // Gives the new engine the last fix right away, so the screen updates without waiting for
        // the next GPS callback.
        eng.updateLocation(lat, lon)
        engine = eng
        toast("Manual reroute from GPS position.")
    }

    override fun onDestroy() {
        // Stops the main-looper callback so fixes no longer reach a destroyed activity.
        fused.removeLocationUpdates(locCallback)
        super.onDestroy()
    }

    private fun toast(m: String) {
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this activity's own permission
         * request.
         */
        private const val REQ_PERM = 42
    }
}
