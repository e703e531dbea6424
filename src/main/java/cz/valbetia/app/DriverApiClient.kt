/*
 * Adapts the app's top-level geocoding, routing and order functions to the response shapes the
 * no-app ride form uses. DriverApiService makes the calls, and its quote goes through
 * DriverApiClient.fetchRoutePoints, which geocodes the destination text and previews a route from
 * the driver's position. A failed lookup comes back as null from fetchRoutePoints and as
 * IllegalStateException from the service methods.
 */
package cz.valbetia.app

import kotlin.math.round
import kotlin.math.roundToInt

data class AddressSuggestionsApi(val items: List<AddressSuggestionApi>)

data class ReverseGeocodeApi(val label: String?, val display_name: String)

data class NoAppQuoteApi(val distance_km: Double?, val estimated_price_czk: Int?)

data class NoAppRideCreatedApi(val ride_id: String?)

/**
 * Driver-side calls of the no-app ride form, over the map and order endpoints of the API.
 */
object DriverApiClient {
    val cacheBase: String get() = API_BASE_URL
    val service = DriverApiService()
    private val recentAddresses = LinkedHashSet<String>()

    // Route from the start to the geocoded destination text; null when either step fails.
    suspend fun fetchRoutePoints(startLat: Double, startLon: Double, destination: String): List<Pair<Double, Double>>? {
        // Only the coordinates of the first geocode hit are used, and both a thrown error and a
        // missing hit end in null.
        val target = runCatching { fetchGeocodeFirst(destination) }.getOrNull()?.second ?: return null
        val points = runCatching { routePreview(startLat to startLon, target).points }.getOrNull()
        // A route of fewer than two points counts as a failure.
        return points?.takeIf { it.size >= 2 }
    }

    // Kept in memory, most recent last; the API has no endpoint for them.
    fun recordRecentAddress(label: String) {
        // LinkedHashSet.add keeps an existing element in its old slot, so removing it first is
        // what moves a repeated label to the end.
        recentAddresses.remove(label)
        recentAddresses.add(label)
    }
}

class DriverApiService {
    /**
     * take(limit) trims after the fetch: a limit of 0 gives an empty list, and a negative limit
     * throws IllegalArgumentException.
     */
    suspend fun suggestAddresses(query: String, limit: Int): AddressSuggestionsApi =
        AddressSuggestionsApi(fetchAddressSuggestions(query).take(limit))

    suspend fun reverseGeocode(lat: Double, lon: Double): ReverseGeocodeApi {
        val label = fetchReverseGeocodeLabel(lat, lon) ?: throw IllegalStateException("Adresu se nepodařilo najít.")
        return ReverseGeocodeApi(label = label, display_name = label)
    }

    // Same tariff as calculateRoute: 1.2 × km × 25 CZK, rounded to 5 CZK, at least 100 CZK.
    suspend fun quoteNoApp(request: NoAppRideCreateRequest): NoAppQuoteApi {
        val points = DriverApiClient.fetchRoutePoints(request.current_lat, request.current_lon, request.destination_text)
            ?: throw IllegalStateException("Cílovou destinaci se nepodařilo najít.")
        val km = routeDistanceKm(points)
        // Example: 7.3 km gives 1.2 × 7.3 × 25 = 219, divided by 5 is 43.8, rounded to 44, times 5
        // is 220 CZK. For 3 km the steps give 90, 18 and 90, and the floor then raises it to 100.
        // round sends ties to the even integer.
        return NoAppQuoteApi(distance_km = km, estimated_price_czk = (round(1.2 * km * 25.0 / 5.0).toInt() * 5).coerceAtLeast(100))
    }

    suspend fun createRideNoApp(request: NoAppRideCreateRequest): NoAppRideCreatedApi {
        val dropoff = fetchGeocodeFirst(request.destination_text)
            ?: throw IllegalStateException("Cílovou destinaci se nepodařilo najít.")
        // "Ann Lee Smith" gives first name "Ann" and last name "Lee Smith", and a single word
        // leaves the last name empty.
        val names = request.full_name.trim().split("\\s+".toRegex())
        val pickupLabel = fetchReverseGeocodeLabel(request.current_lat, request.current_lon)
        val created = createDriverNoAppRide(
            driverId = request.driver_id,
            customerEmail = "",
            customerFirstName = names.firstOrNull().orEmpty(),
            customerLastName = names.drop(1).joinToString(" "),
            paymentPreference = "cash_before",
            pickupLabel = pickupLabel ?: "${request.current_lat}, ${request.current_lon}",
            pickupLat = request.current_lat,
            pickupLon = request.current_lon,
            dropoffLabel = dropoff.first,
            dropoffLat = dropoff.second.first,
            dropoffLon = dropoff.second.second,
            priceCzk = request.expected_price_czk?.roundToInt(),
        )
        return NoAppRideCreatedApi(ride_id = created.orderId)
    }
}
