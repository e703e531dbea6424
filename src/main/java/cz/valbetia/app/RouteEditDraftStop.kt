/*
 * A draft stop label whose latitude and longitude default to null.
 */
package cz.valbetia.app

data class RouteEditDraftStop(
    val label: String,
    val lat: Double? = null,
    val lon: Double? = null
)
