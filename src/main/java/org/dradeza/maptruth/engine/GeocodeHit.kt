package org.dradeza.maptruth.engine

/** A geocode result; bbox is null when unavailable. */
data class GeocodeHit(
    val lat: Double,
    val lon: Double,
    val displayName: String,
    val bbox: DoubleArray?,
    val type: String = "",
    val clazz: String = ""
) {
    /**
     * Absolute spans make the corner order irrelevant. Without a bbox the area is 0.0.
     */
    fun spanArea(): Double = bbox?.let { abs(it[1] - it[0]) * abs(it[3] - it[2]) } ?: 0.0
    private fun abs(x: Double) = if (x < 0) -x else x
}
