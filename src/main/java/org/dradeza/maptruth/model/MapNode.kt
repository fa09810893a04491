package org.dradeza.maptruth.model

/** A point in the graph. */
data class MapNode(
    val index: Int,
    val id: String,
    val lat: Double,
    val lon: Double,
    val typ: Int,
    val name: String,
)
