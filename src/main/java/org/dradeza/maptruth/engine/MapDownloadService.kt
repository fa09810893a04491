/*
 * Runs one map download at a time on a worker thread inside a foreground service, keeping the
 * device awake and mirroring progress into an ongoing notification. A job arrives as intent
 * extras, packed by start and unpacked by toJob, or, when the intent is null, as the job
 * MapDownloadCoordinator already holds. onStartCommand records the job with the coordinator, goes
 * foreground, takes the wake lock and spawns the worker. The worker's progress callback publishes
 * to the coordinator and refreshes the notification. When the download ends the worker reports the
 * result, posts a separate finished notification, releases the lock and stops the service.
 */
package org.dradeza.maptruth.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import org.dradeza.maptruth.ui.DownloadMapActivity

/**
 * Runs map downloads as a **foreground service** so Android keeps them alive when the user exits the
 * MapTruth UI. A persistent notification shows progress. Starting and stopping downloads is handled
 * here; the UI observes [MapDownloadCoordinator] state.
 */
class MapDownloadService : Service() {

  /**
   * The extra keys match the Job fields one-to-one, and toJob reads back exactly the keys that
   * start writes.
   */
  companion object {
    const val ACTION_START = "org.dradeza.maptruth.action.START_DOWNLOAD"
    const val ACTION_STOP = "org.dradeza.maptruth.action.STOP_DOWNLOAD"
    const val EXTRA_CITY = "city"
    const val EXTRA_OUT = "out"
    const val EXTRA_DETAIL = "detail"
    const val EXTRA_LAT = "lat"
    const val EXTRA_LON = "lon"
    const val EXTRA_BBOX = "bbox"
    const val EXTRA_ROADS = "roads"
    const val EXTRA_FORCE_TILE = "force_tile"
    const val EXTRA_RADIUS = "radius"
    const val EXTRA_FROM_NOTIF = "from_notif"

    const val CHANNEL_ID = "maptruth_download"
    const val NOTIF_ID = 4201
    const val NOTIF_DONE_ID = 4202

    /**
     * Packs every Job field into extras: the road detail travels as its enum name and the output
     * file as its absolute path, and toJob rebuilds both.
     */
    fun start(context: Context, job: MapDownloadCoordinator.Job) {
      val i = Intent(context, MapDownloadService::class.java).apply {
        action = ACTION_START
        putExtra(EXTRA_CITY, job.cityLabel)
        putExtra(EXTRA_OUT, job.outFile.absolutePath)
        putExtra(EXTRA_DETAIL, job.detail)
        putExtra(EXTRA_LAT, job.lat)
        putExtra(EXTRA_LON, job.lon)
        putExtra(EXTRA_BBOX, job.bbox)
        putExtra(EXTRA_ROADS, job.roadDetail.name)
        putExtra(EXTRA_FORCE_TILE, job.forceTile)
        putExtra(EXTRA_RADIUS, job.radiusM)
      }
      // State is set before the service starts, so a UI that attaches at once already sees a
      // running job. A job already running keeps it, as the service will not start a second one.
      if (!MapDownloadCoordinator.isRunning) MapDownloadCoordinator.begin(job)
      // startForegroundService obliges the service to call startForeground soon after it starts,
      // which onStartCommand does on every path that keeps the service running.
      context.startForegroundService(i)
    }

    /**
     * Returns null when the city or output path is missing, so the caller can fall back to the
     * coordinator's job. An absent or unknown road detail name becomes FULL. Other missing extras
     * take the defaults below, such as detail 1 and a 7500 m radius, which sends the job to the
     * radius download.
     */
    private fun toJob(intent: Intent): MapDownloadCoordinator.Job? {
      val city = intent.getStringExtra(EXTRA_CITY) ?: return null
      val out = intent.getStringExtra(EXTRA_OUT) ?: return null
      val roads = try {
        RoadDetail.valueOf(intent.getStringExtra(EXTRA_ROADS) ?: "FULL")
      } catch (_: Exception) {
        RoadDetail.FULL
      }
      return MapDownloadCoordinator.Job(
          cityLabel = city,
          outFile = File(out),
          detail = intent.getIntExtra(EXTRA_DETAIL, 1),
          lat = intent.getDoubleExtra(EXTRA_LAT, 0.0),
          lon = intent.getDoubleExtra(EXTRA_LON, 0.0),
          bbox = intent.getDoubleArrayExtra(EXTRA_BBOX),
          roadDetail = roads,
          forceTile = intent.getBooleanExtra(EXTRA_FORCE_TILE, false),
          radiusM = intent.getIntExtra(EXTRA_RADIUS, 7500),
      )
    }
  }

  /**
   * worker is the thread started by the last accepted job; a stop command interrupts it, and a
   * repeated start checks whether it is still alive.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  private var worker: Thread? = null

  /**
   * Binding is not offered; callers reach the service only through start intents and observe state
   * through the coordinator.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Handles a stop action, a start with no job, and a start while a download is already alive;
   * only when none of these applies does it launch a new worker.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action
    if (action == ACTION_STOP) {
      // The worker is interrupted and ends the job at its next progress step; the service stops.
      worker?.interrupt()
      stopSelf()
      return START_NOT_STICKY
    }
    // After a sticky restart the system delivers a null intent, so the coordinator's current job
    // is used instead.
    val job = intent?.let { toJob(it) } ?: MapDownloadCoordinator.currentJob
    if (job == null) {
      // Nothing to do — don't leave an empty foreground service running.
      stopSelf()
      return START_NOT_STICKY
    }
    // Both checks are needed because isRunning is already true when start() called begin before
    // this command arrived; only a live worker thread shows that a download is really in progress.
    if (MapDownloadCoordinator.isRunning && worker?.isAlive == true) {
      // Already running: just make sure foreground notification is current and return.
      startAsForeground(MapDownloadCoordinator.lastProgress)
      return START_STICKY
    }
    // When start() already called begin, this call sets the job and resets progress once more
    // before the worker starts.
    MapDownloadCoordinator.begin(job)
    startAsForeground(MapDownloadCoordinator.lastProgress)
    acquireWakeLock()

    // Order matters: finish notifies listeners and clears the job before the done notification and
    // the wake-lock release. stopForeground with DETACH leaves the last progress notification
    // visible while the service stops.
    val t = Thread({
      val result = runDownload(job)
      MapDownloadCoordinator.finish(result)
      showFinishedNotification(result)
      releaseWakeLock()
      stopForeground(STOP_FOREGROUND_DETACH)
      stopSelf()
    }, "MapTruth-Download")
    t.start()
    worker = t
    return START_STICKY
  }

  /**
   * Releases the lock even if the service is destroyed before the worker ends; when the worker has
   * already released it, wakeLock is null and nothing happens.
   */
  override fun onDestroy() {
    releaseWakeLock()
    super.onDestroy()
  }

  /**
   * The callback runs on the worker for every progress step and throws once the thread has been
   * interrupted. An exception that reaches the catch below becomes a failed Result, for example
   * with the message "Error: Download stopped".
   */
  private fun runDownload(job: MapDownloadCoordinator.Job): MapDownloadCoordinator.Result {
    val progressCb: (DownloadProgress) -> Unit = { p ->
      if (Thread.currentThread().isInterrupted) throw InterruptedException("Download stopped")
      MapDownloadCoordinator.publish(p)
      updateNotification(p)
    }
    return try {
      // Detail 1 to 3, or a job without a bounding box, uses the radius query around lat/lon; any
      // other detail with a bbox downloads the place's bounding box, which may be tiled.
      val ok = if (job.detail in 1..3 || job.bbox == null) {
        MapDownloader.downloadOverpass(
            job.cityLabel, job.lat, job.lon, job.radiusM,
            job.outFile, job.roadDetail, progressCb)
      } else {
        MapDownloader.downloadPlaceBbox(
            job.cityLabel, job.bbox, job.outFile,
            job.roadDetail, job.forceTile, progressCb)
      }
      // Success also requires the output file to exist, so a true return that left no file still
      // counts as a failure.
      if (ok && job.outFile.isFile) {
        MapDownloadCoordinator.Result(true, "Download complete: ${job.cityLabel}", job.outFile, job.cityLabel)
      } else {
        MapDownloadCoordinator.Result(false, "Download failed for ${job.cityLabel}", job.outFile, job.cityLabel)
      }
    } catch (e: Exception) {
      MapDownloadCoordinator.Result(false, "Error: ${e.message}", job.outFile, job.cityLabel)
    }
  }

  // ---- notifications ----

  private fun startAsForeground(p: DownloadProgress) {
    ensureChannel()
    val n = buildProgressNotification(p)
    // From Android 14 on, a foreground service must state its type when it starts, so data sync is
    // passed there; older versions use the untyped call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceCompat.startForeground(
          this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIF_ID, n)
    }
  }

  /**
   * Reposting under NOTIF_ID replaces the foreground notification in place, and setOnlyAlertOnce
   * in the builder keeps these frequent updates silent.
   */
  private fun updateNotification(p: DownloadProgress) {
    val nm = getSystemService(NotificationManager::class.java) ?: return
    nm.notify(NOTIF_ID, buildProgressNotification(p))
  }

  /**
   * Uses its own ID, so progress updates never replace it and it stays after the service stops.
   * Tapping it opens the activity with EXTRA_FROM_NOTIF set and dismisses the notification.
   */
  private fun showFinishedNotification(result: MapDownloadCoordinator.Result) {
    ensureChannel()
    val nm = getSystemService(NotificationManager::class.java) ?: return
    val openIntent = Intent(this, DownloadMapActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_FROM_NOTIF, true)
    }
    // Request code 0 here and 1 for the progress notification keep the two PendingIntents
    // distinct. Extras alone do not, so with a shared code FLAG_UPDATE_CURRENT would overwrite one
    // intent's extras with the other's.
    val open = PendingIntent.getActivity(this, 0, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val n = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(if (result.ok) "MapTruth — download done" else "MapTruth — download failed")
        .setContentText(result.message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(result.message))
        .setContentIntent(open)
        .setAutoCancel(true)
        .setOngoing(false)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .build()
    nm.notify(NOTIF_DONE_ID, n)
  }

  /**
   * The collapsed text is cut to 80 characters while the expanded style shows the whole message.
   * FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification without its usual delay.
   */
  private fun buildProgressNotification(p: DownloadProgress): Notification {
    val openIntent = Intent(this, DownloadMapActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val open = PendingIntent.getActivity(this, 1, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val b = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("MapTruth downloading map")
        .setContentText(p.message.take(80))
        .setStyle(NotificationCompat.BigTextStyle().bigText(p.message))
        .setContentIntent(open)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
    // Indeterminate steps show a moving bar with no percent; other steps clamp the percent to
    // 0..100, so 140 shows as 100%.
    if (p.indeterminate) {
      b.setProgress(0, 0, true)
      b.setSubText("Working…")
    } else {
      val pct = p.percent.coerceIn(0, 100)
      b.setProgress(100, pct, false)
      b.setSubText("$pct%")
    }
    return b.build()
  }

  /**
   * Runs before each foreground start and before the finished notification; creating a channel
   * that already exists does not add a duplicate.
   */
  private fun ensureChannel() {
    val nm = getSystemService(NotificationManager::class.java) ?: return
    val ch = NotificationChannel(CHANNEL_ID, "Map downloads",
        NotificationManager.IMPORTANCE_LOW)
    ch.description = "Progress for long OpenStreetMap downloads"
    ch.setShowBadge(false)
    nm.createNotificationChannel(ch)
  }

  /**
   * Failures are swallowed, so the download still runs if no wake lock can be obtained.
   */
  private fun acquireWakeLock() {
    try {
      val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
      val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MapTruth:MapDownload")
      // Not reference-counted, so the single release in releaseWakeLock frees it.
      wl.setReferenceCounted(false)
      // Held for at most four hours
      wl.acquire(4 * 60 * 60 * 1000L)
      wakeLock = wl
    } catch (_: Exception) {
    }
  }

  /**
   * The isHeld check covers a timed lock that has already expired. wakeLock is cleared, so the
   * later call from onDestroy does nothing.
   */
  private fun releaseWakeLock() {
    try {
      wakeLock?.let { if (it.isHeld) it.release() }
    } catch (_: Exception) {
    }
    wakeLock = null
  }
}
