/*
 * Fetches the active user's incoming order and copies it into Compose states: the order, plus the
 * route cache ids and coordinates for both the pickup leg and the main route.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun refreshIncomingOrder(
    activeUserId: MutableState<String>,
    driverStatus: DriverStatus,
    incomingOrder: MutableState<DriverIncomingOrder?>,
    incomingRouteMainId: MutableState<String>,
    incomingRoutePickupId: MutableState<String>,
    incomingRouteToPickupCoords: MutableState<List<Pair<Double, Double>>>,
    incomingRouteMainCoords: MutableState<List<Pair<Double, Double>>>,
    driverStatusName: MutableState<String>
) {
    val orderResult = runCatching { fetchDriverIncomingOrder(activeUserId.value) }
    // A failed request leaves the current state untouched.
    if (orderResult.isFailure) return
    // A successful null result means there is no order, so every incoming-order state is cleared.
    val order = orderResult.getOrNull() ?: run {
        incomingOrder.value = null
        incomingRouteToPickupCoords.value = emptyList()
        incomingRouteMainCoords.value = emptyList()
        incomingRouteMainId.value = ""
        incomingRoutePickupId.value = ""
        return
    }
    incomingOrder.value = order
    incomingRouteMainId.value = order.routeCacheId.orEmpty()
    incomingRoutePickupId.value = order.driverToPickupRouteCacheId.orEmpty()
    // Each route fetch falls back to an empty list on its own, so a failed pickup route does not
    // stop the main route from loading.
    incomingRouteToPickupCoords.value = runCatching { fetchRouteCoords(order.driverToPickupRouteCacheId) }.getOrDefault(emptyList())
    incomingRouteMainCoords.value = runCatching { fetchRouteCoords(order.routeCacheId) }.getOrDefault(emptyList())
    // driverStatus is the value passed in, not re-read, so an OFFLINE driver with an order is
    // shown as BUSY; other statuses are left as they are.
    if (driverStatus == DriverStatus.OFFLINE) {
        driverStatusName.value = DriverStatus.BUSY.name
    }
}
