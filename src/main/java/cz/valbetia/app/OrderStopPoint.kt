/*
 * Holds one order stop as latitude and longitude with a label that may be null.
 */
package cz.valbetia.app

data class OrderStopPoint(
    val lat: Double,
    val lon: Double,
    val label: String?,
)
