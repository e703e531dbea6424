/*
 * Immutable raw bearing reading with distance moved, age, speed, and anchor and averaged
 * coordinates.
 */
package cz.valbetia.app

data class NavigationRawSample(
    val rawBearing: Float,
    val movedMeters: Double,
    val ageMs: Long,
    val speedMps: Double,
    val anchorLat: Double,
    val anchorLon: Double,
    val avgLat: Double,
    val avgLon: Double,
)
