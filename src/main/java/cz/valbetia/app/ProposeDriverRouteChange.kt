/*
 * Sends the driver's route-change proposal for an order to the passenger and reports the outcome
 * through Compose state: a success message, with the new price when one is returned, or an error
 * message.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun proposeDriverRouteChange(
    order: DriverIncomingOrder,
    driverId: String,
    normalizedDropoff: String,
    dropoff: MutableState<RouteEditDraftStop>,
    stops: MutableState<List<RouteEditDraftStop>>,
    success: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching {
        // Resolves to the four-argument overload; the dropoff gets the normalized label and stops
        // blank after trimming are dropped.
        proposeDriverRouteChange(
            order.id,
            driverId,
            dropoff.value.copy(label = normalizedDropoff),
            stops.value.filter { it.label.trim().isNotBlank() }
        )
    }.onSuccess { priceCzk ->
        success.value = priceCzk?.let { "Návrh změny trasy byl odeslán cestujícímu. Nová cena: $it Kč." }
            ?: "Návrh změny trasy byl odeslán cestujícímu."
        menuOpen.value = false
    }.onFailure {
        error.value = it.message ?: "Nepodařilo se odeslat návrh změny trasy."
    }
    // Busy is reset after either outcome, while the menu closes only on success.
    busy.value = false
}
