/*
 * Wraps the map and order endpoints in one shared service. ApiService turns an address text into a
 * label and position, prices a taxi route from a route preview, and starts a ride that has no
 * passenger app by first reverse-geocoding the pickup point. Each method is suspending and passes
 * errors from the lower-level helpers up to the caller.
 */
package cz.valbetia.app

import kotlin.math.round
import kotlin.math.roundToInt

/**
 * position is a pair of coordinates as returned by fetchGeocodeFirst.
 */
data class GeocodeAddressApi(val label: String, val position: Pair<Double, Double>)

data class TaxiRouteApi(val geometry: List<Pair<Double, Double>>, val distanceKm: Double, val totalPriceCzk: Double?)

/**
 * Geocoding, taxi route and no-app ride start over the map and order endpoints of the API.
 */
object ApiClient {
    /**
     * One instance is made when the object is first used, and service() returns that same instance
     * on every call.
     */
    private val service = ApiService()

    fun service(): ApiService = service
}

class ApiService {
    suspend fun geocodeAddress(query: String): GeocodeAddressApi {
        // A null lookup result throws IllegalStateException, so callers must catch it to show the
        // message.
        val (label, position) = fetchGeocodeFirst(query) ?: throw IllegalStateException("Cílovou destinaci se nepodařilo najít.")
        return GeocodeAddressApi(label, position)
    }

    // Same tariff as calculateRoute: 1.2 × km × 25 CZK, rounded to 5 CZK, at least 100 CZK.
    suspend fun getTaxiRoute(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): TaxiRouteApi {
        val route = routePreview(fromLat to fromLon, toLat to toLon)
        // Falls back to routeDistanceKm over the returned points when the preview reports no
        // positive distance.
        val km = if (route.distanceMeters > 0) route.distanceMeters / 1000.0 else routeDistanceKm(route.points)
        // Example: 5.3 km gives 1.2 × 5.3 × 25 = 159, then 159 / 5 = 31.8, which rounds to 32, so
        // the price is 160 CZK. At 2 km the result is 60, which is raised to 100.
        return TaxiRouteApi(route.points, km, (round(1.2 * km * 25.0 / 5.0) * 5).coerceAtLeast(100.0))
    }

    /**
     * The pickup label falls back to the "lat, lon" text when reverse geocoding gives null.
     * Payment is fixed to "cash_before". An estimate of 249.6 is sent as 250, and a null estimate
     * stays null.
     */
    suspend fun startNoAppRide(
        driverId: String,
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
        passengerFirstName: String,
        passengerLastName: String,
        destinationLabel: String,
        estimatedPriceCzk: Double?,
    ): TaxiContinueResponseApi = createDriverNoAppRide(
        driverId = driverId,
        customerEmail = "",
        customerFirstName = passengerFirstName,
        customerLastName = passengerLastName,
        paymentPreference = "cash_before",
        pickupLabel = fetchReverseGeocodeLabel(fromLat, fromLon) ?: "$fromLat, $fromLon",
        pickupLat = fromLat,
        pickupLon = fromLon,
        dropoffLabel = destinationLabel,
        dropoffLat = toLat,
        dropoffLon = toLon,
        priceCzk = estimatedPriceCzk?.roundToInt(),
    )
}
