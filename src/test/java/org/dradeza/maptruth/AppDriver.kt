/*
 * Drives the app as a scripted user inside Robolectric. start resets the app's static state and
 * opens MainActivity. line turns one text command into a tap, a list pick, a back press, a GPS fix
 * or a typed entry. screen renders the top activity as plain text for assertShows to search. Every
 * action ends in settle, which keeps running queued main-thread work, permission grants, started
 * services and activities, finished screens and the app's own threads until a whole pass finds
 * nothing left. The stack, services, answered request, stuck threads and toast count carry over
 * between calls, so one AppDriver follows one session.
 */
package org.dradeza.maptruth

import android.app.Activity
import android.app.Service
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import java.time.Duration
import org.dradeza.maptruth.engine.DownloadProgress
import org.dradeza.maptruth.engine.MapDownloadCoordinator
import org.dradeza.maptruth.engine.SessionState
import org.dradeza.maptruth.model.RouteMode
import org.dradeza.maptruth.ui.AsciiDisplayView
import org.dradeza.maptruth.ui.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** Fails unless the screen shows every part. */
fun assertShows(screen: String, vararg parts: String) =
    parts.forEach { assertTrue("$it in\n$screen", screen.contains(it)) }

/**
 * Plays Android's part around the app inside Robolectric, for the start command and the tests:
 * starts MainActivity, opens each activity that the app starts on top and resumes the one below
 * when the top one finishes, runs the services it starts, answers permission requests with Allow,
 * lets the app's background threads finish, and reads the screen on top.
 */
class AppDriver {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Activity controllers in start order. The last one is the screen on top, and settle pushes
     * and pops entries as the app starts and finishes activities.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = ArrayList<ServiceController<out Service>>()
    /**
     * The request already handled. settle compares it by identity, so the same
     * lastRequestedPermission is not granted again on later passes.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    /**
     * Threads still alive after their join timeout. settle skips them from then on instead of
     * waiting on them every pass.
     */
    private val stuck = HashSet<Thread>()
    /**
     * How many of the application's shown toasts screen has already reported.
     */
    private var toastsSeen = 0

    /**
     * Null once every activity has finished. line then ignores input, and screen prints "(app
     * closed)".
     */
    val top: Activity? get() = stack.lastOrNull()?.get()
    val isOpen: Boolean get() = stack.isNotEmpty()

    fun start(): AppDriver {
        // Each start is a new process: the app's objects begin empty, then the application's init.
        SessionState.map.clear()
        SessionState.route = null
        SessionState.startNd = 0; SessionState.endNd = 0; SessionState.hlPoi = 0
        SessionState.lastStartAddr = ""; SessionState.lastEndAddr = ""
        SessionState.mapZoom = 1.0; SessionState.routeMode = RouteMode.SHORTEST
        // Set by reflection with set(null, ...), which works only on static fields. The names
        // useMetric and inputMode must match SessionState's declared fields, or getDeclaredField
        // throws NoSuchFieldException.
        SessionState::class.java.getDeclaredField("useMetric").apply { isAccessible = true }.set(null, true)
        SessionState::class.java.getDeclaredField("inputMode").apply { isAccessible = true }
            .set(null, SessionState.InputMode.TOUCH)
        // Returns the download coordinator to idle under the same reflection rule: not running, no
        // result, no job, and progress 0 with "Idle".
        for ((field, value) in listOf("isRunning" to false, "lastResult" to null, "currentJob" to null,
            "lastProgress" to DownloadProgress(0, "Idle"))) {
            MapDownloadCoordinator::class.java.getDeclaredField(field).apply { isAccessible = true }
                .set(null, value)
        }
        // init runs after the reset, so it starts from the emptied state.
        SessionState.init(app)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Threads alive now are excluded from settle's joining, so only threads started after this
        // point are waited on.
        val before = Thread.getAllStackTraces().keys
        stack.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        settle(before)
        return this
    }

    /** One line of the user's: typed into the screen's field, or a host action after ':'. */
    fun line(raw: String): AppDriver {
        val act = top ?: return this
        val before = Thread.getAllStackTraces().keys
        // The line is trimmed and split on whitespace, but the ':' checks test the untrimmed line,
        // so " :back" with a leading space is typed as text. Example: ":item 2" picks row 2, while
        // ":item" alone or ":item x" falls back to 0, which item reports as no row.
        val words = raw.trim().split(Regex("\\s+"))
        when {
            raw.startsWith(":tap") -> tap(act, words.getOrElse(1) { "" })
            raw.startsWith(":item") -> item(act, words.getOrElse(1) { "0" }.toIntOrNull() ?: 0)
            raw.startsWith(":back") -> act.onBackPressed()
            // Needs both numbers. A missing one throws IndexOutOfBoundsException, and a non-number
            // throws NumberFormatException.
            raw.startsWith(":gps") -> gps(words[1].toDouble(), words[2].toDouble())
            else -> type(act, raw)
        }
        settle(before)
        return this
    }

    /** Several lines; the screen after the last. */
    fun run(vararg lines: String): String {
        var shown = ""
        // Each screen() call consumes the toasts shown so far, so the returned text lists only the
        // last line's toasts. With no lines, the result is "".
        for (l in lines) shown = line(l).screen()
        return shown
    }

    private fun tap(act: Activity, name: String) {
        // getIdentifier returns 0 for an unknown name, which becomes null here. A view that exists
        // but isn't shown, such as one in a hidden panel, is treated the same way.
        val id = act.resources.getIdentifier(name, "id", act.packageName)
        val v = if (id == 0) null else act.findViewById<View>(id)
        when {
            v == null || !v.isShown -> note("No view '$name' on this screen.")
            !v.isEnabled -> note("'$name' is disabled.")
            else -> v.performClick()
        }
    }

    private fun item(act: Activity, n: Int) {
        val lv = views(act).filterIsInstance<ListView>().firstOrNull()
        // Rows count from 1, as screen prints them, so row n is clicked at adapter position n - 1.
        // Only the first shown ListView is used.
        if (lv == null || n !in 1..lv.adapter.count) return note("No list row $n.")
        lv.performItemClick(lv.adapter.getView(n - 1, null, lv), n - 1, lv.adapter.getItemId(n - 1))
    }

    private fun type(act: Activity, text: String) {
        val field = views(act).filterIsInstance<EditText>().firstOrNull()
            ?: return note("No text field on this screen (tap with :tap NAME).")
        // The keyCapture field receives the text one character at a time and gets no editor
        // action. Any other field gets the whole line followed by IME_ACTION_GO, so its
        // editor-action listener treats the line as submitted.
        if (idName(field) == "keyCapture") {
            for (ch in text) field.append(ch.toString())
        } else {
            field.setText(text)
            field.onEditorAction(EditorInfo.IME_ACTION_GO)
        }
    }

    /** A fix from the device's GPS, two seconds after the last one. */
    private fun gps(lat: Double, lon: Double) {
        // Moves the main looper's clock on first, so successive fixes are spaced apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    }

    /** Runs what the app set going until nothing is left: UI posts, threads, screens, services. */
    private fun settle(before: Set<Thread>) {
        while (true) {
            // Each pass drains the main looper first, then handles what that work asked for. busy
            // records that something changed, so another pass is needed.
            shadowOf(Looper.getMainLooper()).idle()
            var busy = false
            top?.let { act ->
                val req = shadowOf(act).lastRequestedPermission
                // Permissions are granted in the shadow application first, so later permission
                // checks pass. The activity then gets a result array with one PERMISSION_GRANTED
                // per requested permission.
                if (req != null && req !== answered) {
                    answered = req
                    shadowOf(app).grantPermissions(*req.requestedPermissions)
                    act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                        IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                    busy = true
                }
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                // The start ID is the number of services held plus one, so the first service in a
                // session gets 1.
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1))
                busy = true
            }
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                // The platform's own screens (the permission dialog) have no component here.
                val name = intent.component?.className ?: continue
                // The current top is paused and stopped before the new activity is built and set
                // up above it.
                stack.lastOrNull()?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<Activity>
                stack.add(Robolectric.buildActivity(cls, intent).setup())
                busy = true
            }
            // The loop runs over a filtered copy, so removing from stack inside it is allowed.
            // Only a finishing top is paused and stopped before being destroyed; the activity then
            // exposed is restarted and resumed.
            for (c in stack.filter { it.get().isFinishing }) {
                val wasTop = c === stack.last()
                if (wasTop) c.pause().stop()
                c.destroy()
                stack.remove(c)
                if (wasTop) stack.lastOrNull()?.restart()?.resume()
                busy = true
            }
            for (t in Thread.getAllStackTraces().keys) {
                // The app's own threads: unnamed ones (route and geocode searches) and its named
                // download worker; the platform's pools (AsyncTask, queued work) are left alone.
                if (t in before || t in stuck || !t.isAlive || !t.name.matches(APP_THREAD)) continue
                // Waits up to 300_000 ms for each new app thread. A thread still alive after that
                // goes into stuck and is reported, and later passes skip it.
                t.join(300_000)
                if (t.isAlive) { stuck.add(t); System.err.println("still running: ${t.name}") }
                busy = true
            }
            // Services that called stopSelf are destroyed and dropped from the list.
            for (c in services.filter { shadowOf(it.get()).isStoppedBySelf }) {
                c.destroy()
                services.remove(c)
                busy = true
            }
            // A thread that ended before the scan has left its posts in the queue.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle) return
        }
    }

    /** What the screen on top shows: its name, visible texts and the toasts since last time. */
    fun screen(): String = buildString {
        val act = top
        // The header is the top activity's simple class name, as in "=== MainActivity ===", or
        // "(app closed)" when the stack is empty.
        appendLine("=== ${act?.javaClass?.simpleName ?: "(app closed)"} ===")
        if (act != null) for (v in views(act)) {
            // Branch order matters: EditText and Button are TextView subclasses, so both must
            // match before the plain TextView case. An empty field prints as "[name: _]". A button
            // prints "[name] text", adding " (on)" or " (off)" when checkable and " (disabled)"
            // when disabled, so an enabled button's line ends right after its text.
            when (v) {
                is AsciiDisplayView -> appendLine(asciiText(v).trimEnd('\n'))
                is EditText -> appendLine("[${idName(v)}: ${v.text.ifEmpty { "_" }}]")
                is Button -> {
                    append("[${idName(v)}] ${v.text}")
                    if (v is MaterialButton && v.isCheckable) append(if (v.isChecked) " (on)" else " (off)")
                    appendLine(if (v.isEnabled) "" else " (disabled)")
                }
                is TextView -> if (v.text.isNotEmpty()) appendLine(v.text)
                is ListView -> for (i in 0 until v.adapter.count) appendLine(" ${i + 1}: ${v.adapter.getItem(i)}")
            }
        }
        for (t in toasts()) appendLine("Toast: $t")
    }

    /** Toasts shown since the last call. */
    private fun toasts(): List<String> {
        // Counts the toasts already seen instead of clearing them, so each call returns only those
        // shown after the previous call.
        val shown = shadowOf(app).shownToasts
        val new = shown.drop(toastsSeen).map { toastText(it) }
        toastsSeen = shown.size
        return new
    }

    private fun note(s: String) { println(s) }

    companion object {
        /**
         * matches requires the whole name: "Thread-12" and "MapTruth-Download" qualify, while
         * "AsyncTask #1" does not.
         */
        private val APP_THREAD = Regex("Thread-\\d+|MapTruth-.*")

        /**
         * Walks depth-first from the content view in layout order. A view not shown is skipped
         * along with its whole subtree. A ListView is listed but not entered, so its rows are read
         * from its adapter instead.
         */
        fun views(act: Activity): List<View> {
            val out = ArrayList<View>()
            fun walk(v: View) {
                if (!v.isShown) return
                out.add(v)
                if (v is ViewGroup && v !is ListView) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            // The !! throws if the activity has no content view yet.
            walk(act.findViewById<View>(android.R.id.content)!!)
            return out
        }

        /**
         * Gives "" for a view without an ID or one whose ID has no resource entry.
         */
        fun idName(v: View): String =
            if (v.id == View.NO_ID) "" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("")

        /**
         * Reads the field rawText by reflection, so renaming that field makes this throw
         * NoSuchFieldException.
         */
        fun asciiText(v: AsciiDisplayView): String =
            AsciiDisplayView::class.java.getDeclaredField("rawText").apply { isAccessible = true }.get(v) as String

        /**
         * Reads ShadowToast's text field by reflection. A toast with no text gives "".
         */
        private fun toastText(t: Toast): String = shadowOf(t).let { sh ->
            ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(sh) as String? ?: ""
        }
    }
}
