package cz.valbetia.app

import java.net.URLEncoder

/**
 * Points of a route kept in the API's route cache, as lat/lon pairs. A missing id gives an empty
 * list without a request.
 */
internal suspend fun fetchRouteCoords(routeCacheId: String?): List<Pair<Double, Double>> {
    if (routeCacheId.isNullOrBlank()) return emptyList()
    val data = httpRequest("GET", "/api/mapy/route-cache?id=${URLEncoder.encode(routeCacheId, "UTF-8")}")
    if (!data.optBoolean("ok", false)) return emptyList()
    // The cache keeps lon/lat pairs; flip them to lat/lon.
    return extractRouteLonLatPairs(data.opt("response"))?.map { pair -> pair.second to pair.first }.orEmpty()
}
