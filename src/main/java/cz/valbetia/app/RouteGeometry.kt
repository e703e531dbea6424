package cz.valbetia.app

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val EARTH_RADIUS_KM = 6371.0

/**
 * Length of a polyline of lat/lon pairs in kilometres, summed leg by leg with the haversine formula.
 */
fun routeDistanceKm(points: List<Pair<Double, Double>>): Double {
    var total = 0.0
    for (i in 1 until points.size) {
        val (lat1, lon1) = points[i - 1]
        val (lat2, lon2) = points[i]
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        total += 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }
    return total
}

/**
 * Reads the lon/lat pairs of a route response: a GeoJSON geometry (possibly nested under
 * "geometry") or a bare array of [lon, lat]. Null when the value holds no coordinates.
 */
fun extractRouteLonLatPairs(response: Any?): List<Pair<Double, Double>>? {
    val coordinates: JSONArray = when (response) {
        is JSONArray -> response
        is JSONObject -> response.optJSONArray("coordinates")
            ?: return extractRouteLonLatPairs(response.opt("geometry"))
        else -> return null
    }
    val pairs = (0 until coordinates.length()).mapNotNull { i ->
        val point = coordinates.optJSONArray(i) ?: return@mapNotNull null
        if (point.length() < 2) null else point.optDouble(0) to point.optDouble(1)
    }
    return pairs.ifEmpty { null }
}
