package org.dradeza.maptruth.model

/** A logged trip. */
data class TripRecord(
    val date: String,
    val city: String,
    val startAddr: String,
    val startName: String,
    val endAddr: String,
    val endName: String,
    val segments: Int,
)
