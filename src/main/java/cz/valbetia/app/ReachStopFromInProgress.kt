package cz.valbetia.app

/**
 * Ohlásí serveru dosažení zastávky během jízdy.
 * Chyby tiše ignoruje.
 */
internal suspend fun reachStopFromInProgress(order: DriverIncomingOrder, driverId: String) {
    // The caller cannot tell whether the server recorded the stop.
    runCatching {
        driverReachedStop(order.id, driverId)
    }
}
