package org.dradeza.maptruth.model

/** A computed path plus its cost. */
data class RouteResult(
    val path: List<Int>,
    val cost: Int,
    val mode: RouteMode,
) {
    val length: Int get() = path.size
    /**
     * Edge count: 3 nodes give 2, and an empty path gives 0, not -1.
     */
    val segments: Int get() = maxOf(0, path.size - 1)
}
