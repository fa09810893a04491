package org.dradeza.maptruth.engine

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Central place keeping download state + listeners so the UI (DownloadMapActivity) can come and go
 * while the foreground [MapDownloadService] keeps doing the actual work.
 */
object MapDownloadCoordinator {

  /**
   * A job is rebuilt from its intent extras, so it has to survive a round trip through Intent
   * extras.
   */
  data class Job(
      val cityLabel: String,
      val outFile: File,
      val detail: Int,
      val lat: Double,
      val lon: Double,
      val bbox: DoubleArray?,
      val roadDetail: RoadDetail,
      val forceTile: Boolean,
      val radiusM: Int,
  )

  data class Result(
      val ok: Boolean,
      val message: String,
      val outFile: File?,
      val cityLabel: String,
  )

  @Volatile
  var currentJob: Job? = null
    private set

  @Volatile
  var isRunning: Boolean = false
    private set

  @Volatile
  var lastProgress: DownloadProgress = DownloadProgress(0, "Idle")
    private set

  @Volatile
  var lastResult: Result? = null
    private set

  /**
   * Copy-on-write lists let the UI add or remove listeners while the worker thread is iterating
   * them.
   */
  private val progressListeners = CopyOnWriteArrayList<(DownloadProgress) -> Unit>()
  private val doneListeners = CopyOnWriteArrayList<(Result) -> Unit>()

  fun addProgressListener(l: (DownloadProgress) -> Unit) {
    progressListeners.add(l)
    // Replay the last known state immediately so a re-opened Activity shows current progress
    l(lastProgress)
  }

  fun removeProgressListener(l: (DownloadProgress) -> Unit) {
    progressListeners.remove(l)
  }

  fun addDoneListener(l: (Result) -> Unit) {
    // Unlike progress listeners, this one gets no replay; a late subscriber has to read
    // lastResult.
    doneListeners.add(l)
  }

  fun removeDoneListener(l: (Result) -> Unit) {
    doneListeners.remove(l)
  }

  /** Called by the Service when a job starts. */
  fun begin(job: Job) {
    isRunning = true
    currentJob = job
    // Cleared so a finished result from the previous job never shows for the new one.
    lastResult = null
    publish(DownloadProgress(0, "Starting download of ${job.cityLabel}…"))
  }

  /** Called by the Service as work progresses — broadcast to any active listener. */
  fun publish(p: DownloadProgress) {
    lastProgress = p
    for (l in progressListeners) {
      // A throwing listener is skipped so the rest still get the update and the worker thread is
      // not killed.
      try { l(p) } catch (_: Exception) { }
    }
  }

  /** Called by the Service when the job finishes (success or error). */
  fun finish(result: Result) {
    isRunning = false
    lastResult = result
    // Failure keeps the percent that was reached; success always shows 100.
    lastProgress = DownloadProgress(if (result.ok) 100 else lastProgress.percent, result.message)
    for (l in progressListeners) {
      try { l(lastProgress) } catch (_: Exception) { }
    }
    for (l in doneListeners) {
      try { l(result) } catch (_: Exception) { }
    }
    // Cleared only after the listeners have run, so done listeners can still read currentJob.
    currentJob = null
  }
}
