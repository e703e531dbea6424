/*
 * Route preview with a nullable id, a list of coordinate pairs and a distance in whole meters.
 */
package cz.valbetia.app

data class RoutePreviewApi(
    val routeId: String?,
    val points: List<Pair<Double, Double>>,
    val distanceMeters: Int
)
