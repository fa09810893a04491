package org.dradeza.maptruth.model

/** Live navigation state. */
data class NavStatus(
    val instruction: String,
    val road: String,
    val distToManeuverM: Int,
    val distRemainingM: Int,
    val stepIndex: Int,
    val totalSteps: Int,
    val onRoute: Boolean,
    val recalculating: Boolean,
    val arrived: Boolean,
    val lat: Double,
    val lon: Double,
    val heading: Float,
)
