package org.dradeza.maptruth.model

/** A connection between two MapNodes. */
data class MapEdge(
    val from: Int,
    val to: Int,
    val distM: Int,
    val bearing: Int,
    val name: String,
)
