package org.dradeza.maptruth.model

/** Path-finding objective; unknown codes fall back to SHORTEST. */
enum class RouteMode(val code: Int, val label: String) {
    /**
     * Codes must stay unique, since fromCode returns the first entry that matches.
     */
    LEAST_TURNS(0, "Least Turns"),
    SHORTEST(1, "Shortest Distance"),
    WALKING(2, "Walking");

    companion object {
        fun fromCode(c: Int) = entries.firstOrNull { it.code == c } ?: SHORTEST
    }
}
