package cz.valbetia.app

import org.json.JSONArray
import java.net.URLEncoder

/** Another driver shown on the driver's map. */
data class VisibleDriverApi(
    val id: String,
    val lat: Double,
    val lon: Double,
)

/** Drivers on duty near the point, the asking driver left out (GET /api/t-drivers/nearby-map). */
internal suspend fun fetchVisibleDrivers(lat: Double, lon: Double, excludeDriverId: String): List<VisibleDriverApi> {
    val response = httpRequest(
        path = "/api/t-drivers/nearby-map?lat=$lat&lon=$lon&excludeDriverId=${URLEncoder.encode(excludeDriverId, "UTF-8")}",
        method = "GET",
    )
    val drivers = response.optJSONArray("drivers") ?: JSONArray()
    return buildList {
        for (i in 0 until drivers.length()) {
            val item = drivers.optJSONObject(i) ?: continue
            add(VisibleDriverApi(id = item.optString("driverId"), lat = item.optDouble("lat"), lon = item.optDouble("lon")))
        }
    }
}
