/*
 * Drives a four-step screen that turns a typed place name into a map download and then loads the
 * resulting file. The integer phase decides what the primary button does: geocode the text on a
 * worker thread, turn a pick:level entry into a MapDownloadCoordinator.Job for MapDownloadService,
 * report that a download is running, or load the finished file through SessionState. Progress and
 * completion come back through two listener lambdas that post to the UI thread. They are attached
 * in onStart and detached in onStop, so the screen rebuilds itself from the coordinator's
 * isRunning, lastProgress and lastResult whenever it is created or restarted. The result text
 * doubles as a bounded log of progress lines.
 */
package org.dradeza.maptruth.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.math.abs
import org.dradeza.maptruth.databinding.ActivitySimpleFormBinding
import org.dradeza.maptruth.engine.DownloadProgress
import org.dradeza.maptruth.engine.GeocodeHit
import org.dradeza.maptruth.engine.MapDownloadCoordinator
import org.dradeza.maptruth.engine.MapDownloadService
import org.dradeza.maptruth.engine.MapDownloader
import org.dradeza.maptruth.engine.RoadDetail
import org.dradeza.maptruth.engine.SessionState

/**
 * Map download screen.
 *
 * Geocoding runs on a background thread here; the download itself runs in
 * [MapDownloadService] (foreground service with notification), so it keeps
 * going when this screen is left. Progress and completion arrive through
 * listeners registered with [MapDownloadCoordinator].
 */
class DownloadMapActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySimpleFormBinding

    /** 0 = enter city, 1 = choose level, 2 = downloading, 3 = finished */
    private var phase = 0
    /**
     * Holds the trimmed text of the last geocode; pickAndDownload falls back to it when a hit's
     * display name has a blank first segment.
     */
    private var city = ""
    /**
     * Geocode results that a pick indexes from 1. This is empty after a reopen, which is why a
     * failed download sends the user back to phase 0.
     */
    private var hits: List<GeocodeHit> = emptyList()

    /**
     * Listener callbacks may arrive off the main thread, so each one only posts to the UI thread
     * before touching views.
     */
    private val progressListener: (DownloadProgress) -> Unit = { p ->
        runOnUiThread { applyProgress(p) }
    }
    /**
     * Kept as fields so that onStop removes the same instances that onStart added.
     */
    private val doneListener: (MapDownloadCoordinator.Result) -> Unit = { r ->
        runOnUiThread { onDownloadFinished(r) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleFormBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.title.text = " Download Map from OpenStreetMap"
        binding.subtitle.text = " Enter city, state, or country:"
        binding.btnPrimary.text = "Geocode"
        binding.btnSecondary.text = "Cancel"
        // Only closes the screen; the service-side download is not stopped, and the toast says so
        // when one is running.
        binding.btnSecondary.setOnClickListener {
            if (MapDownloadCoordinator.isRunning) {
                Toast.makeText(
                    this,
                    "Download continues in background (see notification). Reopen this screen anytime.",
                    Toast.LENGTH_LONG
                ).show()
            }
            finish()
        }
        binding.btnPrimary.setOnClickListener { onPrimary() }
        binding.inputField.setOnEditorActionListener { _, actionId, _ ->
            // Go acts as the button does, and not while it is disabled.
            if (actionId == EditorInfo.IME_ACTION_GO) { if (binding.btnPrimary.isEnabled) onPrimary(); true } else false
        }
        // The panel starts hidden until a geocode or a download needs it.
        hideProgress()
        binding.resultText.text = buildString {
            append("Coverage levels (after geocode):\n")
            append(" 1 Local   all streets + all POIs, ~7.5 km radius\n")
            append(" 2 Metro   all streets + all POIs, ~25 km\n")
            append(" 3 Region  region streets + all POIs, ~75 km\n")
            append(" 4 State   FULL place bbox (state) + arterials + ALL POIs (auto-tiled)\n")
            append(" 5 Country FULL place bbox (country) + highways + ALL POIs (tiled)\n")
            append("\nFormat after geocode:  <pick>:<level>\n")
            append("Example:  1:4  = first result as State map\n")
            append("\nLong downloads run as a foreground service with a notification so Android\n")
            append("will not close the app for taking too long. You can leave this screen;\n")
            append("progress continues in the status bar.")
        }

        // Reopen during an active download — restore UI from coordinator state.
        if (MapDownloadCoordinator.isRunning) {
            phase = 2
            binding.btnPrimary.isEnabled = false
            binding.btnPrimary.text = "Downloading…"
            showProgress(indeterminate = false)
            binding.resultText.text = buildString {
                append(" Download in progress (foreground service)…\n")
                append(" You can leave this screen; Android will keep the download alive.\n")
            }
            // Shows the most recent progress at once instead of an empty bar until the next
            // update.
            applyProgress(MapDownloadCoordinator.lastProgress)
        } else {
            // A failed last result leaves the screen in phase 0; only a successful one with a file
            // offers "Load map".
            MapDownloadCoordinator.lastResult?.let { r ->
                if (r.ok && r.outFile != null) {
                    phase = 3
                    val out = r.outFile
                    binding.btnPrimary.text = "Load map"
                    binding.resultText.text = buildString {
                        append(" Last download finished:\n")
                        append(" ").append(r.message).append("\n")
                        append(" File: ").append(out.name).append("\n")
                    }
                    applyProgress(DownloadProgress(100, r.message))
                    binding.progressPanel.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Listeners live only while the screen is visible; progress replays on adding, and a
        // result that arrived while stopped is shown here.
        MapDownloadCoordinator.addProgressListener(progressListener)
        MapDownloadCoordinator.addDoneListener(doneListener)
        // Covers a download that finished while no listener was attached: the screen still says
        // phase 2, but the coordinator is idle, so the stored result is applied now.
        if (phase == 2 && !MapDownloadCoordinator.isRunning) MapDownloadCoordinator.lastResult?.let { onDownloadFinished(it) }
    }

    override fun onStop() {
        // Removed before super.onStop so no callback posts work to a stopped screen.
        MapDownloadCoordinator.removeProgressListener(progressListener)
        MapDownloadCoordinator.removeDoneListener(doneListener)
        super.onStop()
    }

    private fun onPrimary() {
        when (phase) {
            0 -> geocode()
            1 -> pickAndDownload()
            2 -> Toast.makeText(this, "Download still running…", Toast.LENGTH_SHORT).show()
            // Re-reads the coordinator instead of trusting phase, and checks that the file still
            // exists; with no usable file the screen just closes.
            3 -> {
                val r = MapDownloadCoordinator.lastResult
                val out = r?.outFile
                if (r != null && r.ok && out != null && out.isFile) {
                    if (SessionState.loadMap(out)) {
                        Toast.makeText(this, "Map loaded.", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, "Could not load map file.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    finish()
                }
            }
            else -> finish()
        }
    }

    /**
     * Resets max to 100 in determinate mode so later percentages map directly onto the bar.
     */
    private fun showProgress(indeterminate: Boolean = false) {
        binding.progressPanel.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = indeterminate
        if (!indeterminate) {
            binding.progressBar.max = 100
            binding.progressBar.progress = 0
        }
        binding.progressPercent.text = if (indeterminate) "…" else "0%"
        binding.progressLabel.text = " Progress"
    }

    private fun hideProgress() {
        binding.progressPanel.visibility = View.GONE
        binding.progressBar.isIndeterminate = false
        binding.progressBar.progress = 0
    }

    /**
     * Clamps the bar value to 0–100, so 130 shows as 100% and -5 as 0%, while the log line below
     * prints the raw percent.
     */
    private fun applyProgress(p: DownloadProgress) {
        binding.progressPanel.visibility = View.VISIBLE
        binding.progressLabel.text = " ${p.message}"
        if (p.indeterminate) {
            binding.progressBar.isIndeterminate = true
            binding.progressPercent.text = "…"
        } else {
            // Max is set again only when leaving indeterminate mode; a bar that was already
            // determinate keeps it.
            if (binding.progressBar.isIndeterminate) {
                binding.progressBar.isIndeterminate = false
                binding.progressBar.max = 100
            }
            val pct = p.percent.coerceIn(0, 100)
            binding.progressBar.progress = pct
            binding.progressPercent.text = "$pct%"
        }
        // The existing result text is split into lines, so the help or status text above counts
        // toward the log size.
        val lines = (binding.resultText.text?.toString()?.lines() ?: emptyList())
            .toMutableList()
        // Trim the log back down once it grows long, keeping the first line.
        if (lines.size > 50) {
            // Index 1 is always valid while more than 35 lines remain, so the first line survives.
            // For example, 51 lines lose their oldest 16 entries after the first and drop to 35.
            while (lines.size > 35) lines.removeAt(1.coerceAtMost(lines.lastIndex))
        }
        val line = " [${if (p.indeterminate) "…" else "${p.percent}%"}] ${p.message}"
        // An update identical to the last line (same percent and message) is not repeated.
        if (lines.lastOrNull() != line) {
            lines.add(line)
            binding.resultText.text = lines.joinToString("\n")
        }
    }

    private fun geocode() {
        city = binding.inputField.text.toString().trim()
        // Blank input does nothing and leaves phase 0.
        if (city.isEmpty()) return
        binding.resultText.text = " Geocoding…"
        binding.btnPrimary.isEnabled = false
        showProgress(indeterminate = true)
        binding.progressLabel.text = " Looking up place…"
        Thread {
            // Any geocoding exception is treated as an empty result and shown as "No results."
            // Written on the worker thread and read in the posted UI block; the button stays
            // disabled meanwhile, so no second geocode runs against it.
            hits = try { MapDownloader.geocode(city, 10) } catch (e: Exception) { emptyList() }
            // Posted back to the UI thread because views may only be changed there.
            runOnUiThread {
                binding.btnPrimary.isEnabled = true
                hideProgress()
                if (hits.isEmpty()) {
                    binding.resultText.text = " No results."
                    return@runOnUiThread
                }
                val sb = StringBuilder()
                sb.append(" Select: <pick>:<level 1-5>\n")
                sb.append("  1 local  2 metro  3 region  4 state  5 country\n\n")
                hits.forEachIndexed { i, x ->
                    val kind = listOf(x.clazz, x.type).filter { it.isNotBlank() }.joinToString("/")
                    // Index 0 and 1 give the latitude span and 2 and 3 the longitude span; a bbox
                    // of 10, 12, 20, 25 prints as 2.00°×5.00°.
                    val bbInfo = x.bbox?.let {
                        val latSpan = abs(it[1] - it[0])
                        val lonSpan = abs(it[3] - it[2])
                        String.format(" bbox≈%.2f°×%.2f°", latSpan, lonSpan)
                    } ?: " (no bbox)"
                    // Numbers are 1-based to match what pickAndDownload expects, and names are cut
                    // to 68 characters.
                    sb.append(String.format("  %2d. %s\n", i + 1, x.displayName.take(68)))
                    sb.append(String.format("      [%s]%s\n", kind.ifBlank { "?" }, bbInfo))
                }
                sb.append("\n Long jobs use a foreground service + notification (won't be killed).\n")
                binding.resultText.text = sb.toString()
                val first = hits[0]
                // Only the first hit picks the suggested level. A "country" type gives 5, and a
                // "state" type or a spanArea above 1.5 gives 4. Anything else gives 1, so a small
                // town becomes "1:1".
                val areaHint = when {
                    first.type in listOf("country", "nation") || (first.clazz == "boundary" && first.spanArea() > 20.0) -> 5
                    first.type in listOf("state", "administrative", "province") || first.spanArea() > 1.5 -> 4
                    else -> 1
                }
                binding.subtitle.text = " pick:level  (1 local … 4 state … 5 country)"
                // Prefills the field so pressing Download at once takes the first hit at the
                // suggested level.
                binding.inputField.setText("1:$areaHint")
                binding.btnPrimary.text = "Download"
                // Set last, after the list is shown, so the next press parses a pick.
                phase = 1
            }
        }.start()
    }

    private fun pickAndDownload() {
        // Checked again here because the coordinator may have started a job from elsewhere since
        // this screen was set up.
        if (MapDownloadCoordinator.isRunning) {
            Toast.makeText(this, "A download is already running.", Toast.LENGTH_SHORT).show()
            return
        }
        val raw = binding.inputField.text.toString().trim()
        // Colon, comma and space all separate the fields, so "2:4", "2,4" and "2 4" each give pick
        // 2 and level 4. A missing or non-numeric part becomes 1, so "3" means pick 3 at level 1.
        val parts = raw.split(":", ",", " ").map { it.trim() }.filter { it.isNotEmpty() }
        val pick = parts.getOrNull(0)?.toIntOrNull() ?: 1
        val detail = parts.getOrNull(1)?.toIntOrNull() ?: 1
        if (pick < 1 || pick > hits.size) {
            Toast.makeText(this, "Invalid pick", Toast.LENGTH_SHORT).show(); return
        }
        if (detail !in 1..5) {
            Toast.makeText(this, "Level must be 1–5", Toast.LENGTH_SHORT).show(); return
        }

        // Android 13+: request notification permission so we can show progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF
                )
            }
        }

        val h = hits[pick - 1]
        // Keeps the text before the first comma, so "Springfield, Illinois, United States" names
        // the file "Springfield" after safeFileName; a repeat download of the same name targets
        // the same path.
        val cityLabel = h.displayName.substringBefore(',').ifBlank { city }
        val safe = MapDownloader.safeFileName(cityLabel)
        val out = File(SessionState.mapDir, "$safe.dat")

        // Radius in metres for each level; it is also passed when a bounding box is used.
        val radius = when (detail) {
            2 -> 25_000
            3 -> 75_000
            4 -> 120_000
            5 -> 250_000
            else -> 7_500
        }
        val roadDetail = when (detail) {
            3 -> RoadDetail.REGION
            // A level-4 place whose spanArea is under 2.0 keeps region roads; a larger one gets
            // highways only.
            4 -> if (h.spanArea() < 2.0) RoadDetail.REGION else RoadDetail.HIGHWAYS
            5 -> RoadDetail.HIGHWAYS
            else -> RoadDetail.FULL
        }
        // Level 5 always tiles, and level 4 tiles once spanArea exceeds 0.8.
        val forceTile = detail == 5 || (detail == 4 && h.spanArea() > 0.8)
        // Box mode needs both a state or country level and a bbox from the geocoder.
        val useBox = detail >= 4 && h.bbox != null

        // Without a box, levels 4 and 5 are sent as level 3. For example, level 5 with no bbox
        // gives detail 3, radius 250000, highways and tiling on.
        val job = MapDownloadCoordinator.Job(
            cityLabel = cityLabel,
            outFile = out,
            detail = if (useBox) detail else detail.coerceAtMost(3),
            lat = h.lat,
            lon = h.lon,
            bbox = if (useBox) h.bbox else null,
            roadDetail = roadDetail,
            forceTile = forceTile,
            radiusM = radius,
        )

        // The UI enters phase 2 before the service starts; the catch block rolls it back to phase
        // 1 if starting throws.
        phase = 2
        binding.btnPrimary.isEnabled = false
        binding.btnPrimary.text = "Downloading…"
        showProgress(indeterminate = false)
        binding.resultText.text = buildString {
            append(" Starting foreground download of ").append(cityLabel).append("\n")
            append(" Level ").append(detail).append("  roads=").append(roadDetail.label).append("\n")
            if (useBox) {
                append(" Mode: place bbox")
                if (forceTile) append(" (tiled)")
                append("\n")
            } else {
                append(" Mode: radius ").append(radius).append("m\n")
            }
            append(" A notification keeps the download alive if you leave the app.\n\n")
        }

        try {
            MapDownloadService.start(this, job)
            Toast.makeText(
                this,
                "Download started — safe to leave this screen",
                Toast.LENGTH_LONG,
            ).show()
        } catch (e: Exception) {
            phase = 1
            binding.btnPrimary.isEnabled = true
            binding.btnPrimary.text = "Download"
            // Appends to the status lines instead of replacing them, so the failed attempt stays
            // visible.
            binding.resultText.append("\n Failed to start service: ${e.message}")
            Toast.makeText(this, "Could not start download service", Toast.LENGTH_LONG).show()
        }
    }

    /** Runs on the UI thread (posted by [doneListener]). */
    private fun onDownloadFinished(res: MapDownloadCoordinator.Result) {
        // Re-enabled in every outcome so the user can load, retry or geocode again.
        binding.btnPrimary.isEnabled = true
        val out = res.outFile
        // Success needs ok, a file reference and a file on disk; anything else takes the failure
        // branch with the result's message.
        if (res.ok && out != null && out.isFile) {
            applyProgress(DownloadProgress(100, res.message))
            binding.resultText.append("\n\n ${res.message}")
            // Both load outcomes end in phase 3. On success the button reads "Done"; on failure it
            // reads "Load map", and the phase-3 handler then tries loading again.
            if (SessionState.loadMap(out)) {
                binding.resultText.append(
                    "\n Loaded ${SessionState.map.nodeCount} nodes, " +
                        "${SessionState.map.edgeCount} edges, " +
                        "${SessionState.map.poiCount} POIs.\n File: ${out.name}"
                )
                binding.btnPrimary.text = "Done"
                phase = 3
                Toast.makeText(this, "Map loaded.", Toast.LENGTH_SHORT).show()
            } else {
                binding.resultText.append("\n File saved but load failed. Try menu I (Load Map).")
                binding.btnPrimary.text = "Load map"
                phase = 3
            }
        } else {
            // Shows 0% with the failure message, so the bar does not stay at its last value.
            applyProgress(DownloadProgress(0, res.message))
            binding.resultText.append("\n\n ${res.message}")
            binding.resultText.append("\n Try a smaller level or different place.")
            // Without hits (the screen was reopened during the download) the user geocodes again.
            phase = if (hits.isEmpty()) 0 else 1
            binding.btnPrimary.text = if (phase == 0) "Geocode" else "Download"
        }
    }

    /**
     * Only delegates to the superclass; the download does not depend on the user's answer.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Request code passed to requestPermissions for the notification permission.
         */
        private const val REQ_NOTIF = 77
    }
}
