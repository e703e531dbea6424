/*
 * Creates a ride for a customer who has no app. It first resolves a pickup label from the driver's
 * coordinates, then sends a heartbeat and submits the ride. The result goes to the callback, or
 * its message goes to the error state, and the busy flag is cleared after either outcome.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.withTimeout

internal suspend fun createNoAppRide(
    driverId: String,
    currentLat: Double,
    currentLon: Double,
    customerFirstName: String,
    customerLastName: String,
    dropoff: Pair<Double, Double>,
    destinationText: MutableState<String>,
    estimatedPriceCzk: MutableState<Double?>,
    onCreated: (NoAppRideCreateApi) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Any failure, including going past the 8000 ms timeout, gives null, so the fallback label
    // below is used.
    val pickupLabel = runCatching { withTimeout(8_000) { resolvePickupLabel(currentLat, currentLon) } }.getOrNull()
    // A blank label also falls back. Locale.US keeps a dot as the decimal separator, so 50.0875
    // prints as 50.08750.
    val pickup = pickupLabel?.trim()?.takeIf { it.isNotEmpty() } ?:
        "Aktuální poloha řidiče (${"%.5f".format(Locale.US, currentLat)}, ${"%.5f".format(Locale.US, currentLon)})"
    runCatching {
        // This runs inside runCatching before the ride request, so a failure here skips creating
        // the ride and sets the error.
        sendDriverHeartbeat(driverId, DriverStatus.AVAILABLE, currentLat, currentLon, 1000)
        val dest = destinationText.value.trim()
        // toInt truncates, so 249.9 becomes 249; a null estimate stays null.
        val priceCzk = estimatedPriceCzk.value?.toInt()
        createDriverNoAppRide(
            driverId = driverId, customerEmail = "", customerFirstName = customerFirstName, customerLastName = customerLastName, paymentPreference = "cash_before",
            pickupLabel = pickup,
            pickupLat = currentLat, pickupLon = currentLon,
            dropoffLabel = dest,
            dropoffLat = dropoff.first, dropoffLon = dropoff.second,
            priceCzk = priceCzk
        )
    }
        .onSuccess { onCreated(it) }
        .onFailure { error.value = it.message ?: "Nepodařilo se vytvořit jízdu." }
    busy.value = false
}
