/*
 * Fetches the driver's incoming order and fills the state for its two routes, driver-to-pickup and
 * main ride. If the order fetch fails or returns null, the function returns early and changes
 * nothing. After that, each route fetch falls back to an empty list on its own.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun loadIncomingOrderRoutes(
    activeUserId: MutableState<String>,
    incomingOrder: MutableState<DriverIncomingOrder?>,
    incomingRouteMainId: MutableState<String>,
    incomingRoutePickupId: MutableState<String>,
    incomingRouteToPickupCoords: MutableState<List<Pair<Double, Double>>>,
    incomingRouteMainCoords: MutableState<List<Pair<Double, Double>>>,
    pendingNoAppPaymentAutoOpen: MutableState<Boolean>,
) {
    val order = runCatching { fetchDriverIncomingOrder(activeUserId.value) }.getOrNull() ?: return
    incomingOrder.value = order
    // Missing cache ids are stored as empty strings, but fetchRouteCoords below still receives the
    // raw nullable ids.
    val mainId = order.routeCacheId ?: ""
    val pickupId = order.driverToPickupRouteCacheId ?: ""
    incomingRouteMainId.value = mainId
    incomingRoutePickupId.value = pickupId
    val toPickup = runCatching { fetchRouteCoords(order.driverToPickupRouteCacheId) }.getOrDefault(emptyList())
    incomingRouteToPickupCoords.value = toPickup
    val main = runCatching { fetchRouteCoords(order.routeCacheId) }.getOrDefault(emptyList())
    incomingRouteMainCoords.value = main
    // This only ever sets the flag to true and never resets it, so another status leaves an
    // earlier true in place.
    if (order.status == "ARRIVED_PICKUP") {
        pendingNoAppPaymentAutoOpen.value = true
    }
}
