package org.dradeza.maptruth.engine

/** Progress report with a percentage and a message. */
data class DownloadProgress(val percent: Int, val message: String, val indeterminate: Boolean = false)
