/*
 * Releases the driver session for the given id and device, then clears the active user, the
 * incoming order and the pending-decline values, and routes back to the login screen.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

suspend fun releaseDriverSessionAndReset(
    driverIdToRelease: String,
    nativeDeviceId: MutableState<String>,
    driverOverlayName: MutableState<String?>,
    activeUserId: MutableState<String>,
    activeUserName: MutableState<String>,
    activeUserRoleName: MutableState<String>,
    incomingOrder: MutableState<DriverIncomingOrder?>,
    pendingDeclineOrderId: MutableState<String>,
    pendingDeclineTotalTripKm: MutableState<Double>,
    pendingDeclinePickupDistanceKm: MutableState<Double>,
    pendingDeclineAuraKm: MutableState<Double>,
    currentRoute: MutableState<String>,
) {
    // A blank id skips the release call, but the local reset below still runs; an exception from
    // the release is caught and does not stop it.
    if (driverIdToRelease.isNotBlank()) {
        runCatching {
            releaseDriverSession(driverIdToRelease, nativeDeviceId.value)
        }
    }
    driverOverlayName.value = null
    activeUserId.value = ""
    activeUserName.value = ""
    activeUserRoleName.value = ""
    incomingOrder.value = null
    pendingDeclineOrderId.value = ""
    pendingDeclineTotalTripKm.value = 0.0
    pendingDeclinePickupDistanceKm.value = 0.0
    pendingDeclineAuraKm.value = 0.0
    currentRoute.value = appScreenToRoute(AppScreen.Login)
}
