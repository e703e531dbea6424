package cz.valbetia.app

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

suspend fun fetchRoutePreview(
    startLat: Double,
    startLon: Double,
    endLat: Double,
    endLon: Double
): RoutePreviewApi = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put(
            "points",
            JSONArray()
                .put(JSONObject().put("lon", startLon).put("lat", startLat))
                .put(JSONObject().put("lon", endLon).put("lat", endLat))
        )
        .put("mode", "")
        .put("lang", "")
    val json = httpRequest("POST", "/api/mapy/route", body)
    if (!json.optBoolean("", false)) {
        throw IllegalStateException(json.optString("error", "Nepodařilo se vypočítat trasu."))
    }
    val pairs = extractRouteLonLatPairs(json.opt("response"))
    val lonLat = pairs?.map { (lat, lon) -> lon to lat }.orEmpty()
    val distance = if (json.has("distanceMeters") && !json.isNull("distanceMeters")) {
        json.optInt("distanceMeters", 0)
    } else if (lonLat.size >= 2) {
        kotlin.math.round(routeDistanceKm(lonLat) * 1000.0).toInt()
    } else {
        0
    }
    RoutePreviewApi(
        routeId = json.optString("routeId").takeIf { it.isNotBlank() },
        lonLat = lonLat,
        distanceMeters = distance.coerceAtLeast(0)
    )
}

@Throws(JSONException::class)
suspend fun createDriverNoAppRide(
    driverId: String,
    customerEmail: String,
    customerFirstName: String,
    customerLastName: String,
    paymentPreference: String,
    pickupLabel: String,
    pickupLat: Double,
    pickupLon: Double,
    dropoffLabel: String,
    dropoffLat: Double,
    dropoffLon: Double,
    priceCzk: Int?
): NoAppRideCreateApi {
    // Without an e-mail, a placeholder address is built from the customer's name.
    val safeEmail = customerEmail.trim().ifBlank {
        val localPart = listOf(customerFirstName, customerLastName)
            .map { it.lowercase(Locale.getDefault()).replace("".toRegex(), ".").trim(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .joinToString(".")
            .ifBlank { "noapp.customer" }
        "$localPart@noapp.example"
    }
    val body = JSONObject()
        .put("action", "driver_no_app_create")
        .put("driverId", driverId)
        .put("customerEmail", safeEmail)
        .put("customerFirstName", customerFirstName.trim())
        .put("customerLastName", customerLastName.trim())
        .put("paymentPreference", paymentPreference)
        .put(
            "pickup",
            JSONObject()
                .put("label", pickupLabel)
                .put("position", JSONObject().put("lat", pickupLat).put("lon", pickupLon))
        )
        .put(
            "dropoff",
            JSONObject()
                .put("label", dropoffLabel)
                .put("position", JSONObject().put("lat", dropoffLat).put("lon", dropoffLon))
        )
    priceCzk?.let { body.put("priceCzk", it) }
    val json = httpRequest("POST", "/api/t-orders", body)
    if (!json.optBoolean("", false)) {
        throw IllegalStateException(json.optString("error", ""))
    }
    return NoAppRideCreateApi(
        orderId = json.optString("orderId"),
        routeCacheId = json.optString("routeCacheId").takeIf { it.isNotBlank() },
        priceCzk = json.optInt("priceCzk", priceCzk ?: 0)
    )
}
