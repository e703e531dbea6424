/*
 * Logs the driver out locally. It first tries to release the server session, then clears the user
 * identity, incoming order, pending-decline figures and overlay, and finally switches to the login
 * route.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun resetDriverState(
    driverIdToRelease: String,
    nativeDeviceId: MutableState<String>,
    activeUserId: MutableState<String>,
    activeUserName: MutableState<String>,
    activeUserRoleName: MutableState<String>,
    incomingOrder: MutableState<DriverIncomingOrder?>,
    pendingDeclineOrderId: MutableState<String>,
    pendingDeclineTotalTripKm: MutableState<Double>,
    pendingDeclinePickupDistanceKm: MutableState<Double>,
    pendingDeclineAuraKm: MutableState<Double>,
    driverOverlayName: MutableState<String?>,
    currentRoute: MutableState<String>
) {
    // A blank id skips the release, and a failed release is swallowed, so local state is cleared
    // either way.
    if (driverIdToRelease.isNotBlank()) {
        runCatching { releaseDriverSession(driverIdToRelease, nativeDeviceId.value) }
    }
    activeUserId.value = ""
    activeUserName.value = ""
    activeUserRoleName.value = ""
    incomingOrder.value = null
    pendingDeclineOrderId.value = ""
    pendingDeclineTotalTripKm.value = 0.0
    pendingDeclinePickupDistanceKm.value = 0.0
    pendingDeclineAuraKm.value = 0.0
    driverOverlayName.value = null
    // The route changes only after all user state has been cleared.
    currentRoute.value = appScreenToRoute(AppScreen.Login)
}
