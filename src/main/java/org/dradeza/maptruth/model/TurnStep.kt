/*
 * Immutable record of one turn-by-turn maneuver along a route.
 */
package org.dradeza.maptruth.model

data class TurnStep(
    val number: Int,
    val instruction: String,
    val road: String,
    val distM: Int,
    val intersections: Int,
    val bearing: Int,
)
