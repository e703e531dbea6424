package cz.valbetia.app

internal suspend fun resetDriverState(
    driverIdToRelease: String,
    nativeDeviceIdDelegate: androidx.compose.runtime.MutableState<String>,
    activeUserIdDelegate: androidx.compose.runtime.MutableState<String>,
    activeUserNameDelegate: androidx.compose.runtime.MutableState<String>,
    activeUserRoleNameDelegate: androidx.compose.runtime.MutableState<String>,
    incomingOrderDelegate: androidx.compose.runtime.MutableState<DriverIncomingOrder?>,
    pendingDeclineOrderIdDelegate: androidx.compose.runtime.MutableState<String>,
    pendingDeclineTotalTripKmDelegate: androidx.compose.runtime.MutableState<Double>,
    pendingDeclinePickupDistanceKmDelegate: androidx.compose.runtime.MutableState<Double>,
    pendingDeclineAuraKmDelegate: androidx.compose.runtime.MutableState<Double>,
    driverOverlayNameDelegate: androidx.compose.runtime.MutableState<String?>,
    currentRouteDelegate: androidx.compose.runtime.MutableState<String>
) {
    // The server release is skipped for a blank id, and a failure is ignored, so the local reset
    // always runs.
    if (driverIdToRelease.isNotBlank()) {
        runCatching { releaseDriverSession(driverIdToRelease, nativeDeviceIdDelegate.value) }
    }
    // User, order and pending decline fields return to empty, zero or null, matching a fresh
    // login.
    activeUserIdDelegate.value = ""
    activeUserNameDelegate.value = ""
    activeUserRoleNameDelegate.value = ""
    incomingOrderDelegate.value = null
    pendingDeclineOrderIdDelegate.value = ""
    pendingDeclineTotalTripKmDelegate.value = 0.0
    pendingDeclinePickupDistanceKmDelegate.value = 0.0
    pendingDeclineAuraKmDelegate.value = 0.0
    driverOverlayNameDelegate.value = null
    // Navigation to Login comes last, after all session state is cleared.
    currentRouteDelegate.value = appScreenToRoute(AppScreen.Login)
}
