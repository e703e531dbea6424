package cz.valbetia.app

internal suspend fun refreshIncomingOrder(
    activeUserIdDelegate: androidx.compose.runtime.MutableState<String>,
    driverStatus: DriverStatus,
    incomingOrderDelegate: androidx.compose.runtime.MutableState<DriverIncomingOrder?>,
    incomingRouteMainIdDelegate: androidx.compose.runtime.MutableState<String>,
    incomingRoutePickupIdDelegate: androidx.compose.runtime.MutableState<String>,
    incomingRouteToPickupCoordsDelegate: androidx.compose.runtime.MutableState<List<Pair<Double, Double>>>,
    incomingRouteMainCoordsDelegate: androidx.compose.runtime.MutableState<List<Pair<Double, Double>>>,
    driverStatusNameDelegate: androidx.compose.runtime.MutableState<String>
) {
    val orderResult = runCatching { fetchDriverIncomingOrder(activeUserIdDelegate.value) }
    // A failed request leaves the current state untouched.
    if (orderResult.isFailure) return
    // A successful fetch with no order clears the order, both route id strings and both coordinate
    // lists together, so no stale route outlives its order.
    val order = orderResult.getOrNull() ?: run {
        incomingOrderDelegate.value = null
        incomingRouteToPickupCoordsDelegate.value = emptyList()
        incomingRouteMainCoordsDelegate.value = emptyList()
        incomingRouteMainIdDelegate.value = ""
        incomingRoutePickupIdDelegate.value = ""
        return
    }
    incomingOrderDelegate.value = order
    incomingRouteMainIdDelegate.value = order.routeCacheId.orEmpty()
    incomingRoutePickupIdDelegate.value = order.driverToPickupRouteCacheId.orEmpty()
    // Each route fetch falls back to an empty list on its own, so one failed route leaves the
    // order and the other route in place.
    incomingRouteToPickupCoordsDelegate.value = runCatching { fetchRouteCoords(order.driverToPickupRouteCacheId) }.getOrDefault(emptyList())
    incomingRouteMainCoordsDelegate.value = runCatching { fetchRouteCoords(order.routeCacheId) }.getOrDefault(emptyList())
    // Only OFFLINE is replaced with "BUSY"; other statuses keep their current name.
    if (driverStatus == DriverStatus.OFFLINE) {
        driverStatusNameDelegate.value = "BUSY"
    }
}
