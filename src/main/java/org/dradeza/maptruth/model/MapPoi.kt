package org.dradeza.maptruth.model

/** A named place tied to a graph node. */
data class MapPoi(
    val index: Int,
    val nodeIndex: Int,
    val typ: String,
    val name: String,
)
