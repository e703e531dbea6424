/*
 * Claims the driver session for the pending driver on this device. On success it promotes the
 * pending driver to active user and opens driver home; on failure it stores an error and returns
 * to login.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun claimDriverSessionForActivation(
    pendingDriverUserId: MutableState<String>,
    nativeDeviceId: MutableState<String>,
    loginServerError: MutableState<String?>,
    currentRoute: MutableState<String>,
    activeUserRole: UserRole,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    driverStatusName: MutableState<String>,
    sessionConflictMessage: MutableState<String?>,
    pendingDriverActivationStatusName: MutableState<String>,
    activeUserId: MutableState<String>,
    pendingDriverUserName: MutableState<String>,
    activeUserName: MutableState<String>,
    activeUserRoleName: MutableState<String>
) {
    // The session lock is synced before the active user fields change. A conflict still counts as
    // success: the conflict message is passed along while the driver is activated.
    runCatching {
        claimDriverSession(
            pendingDriverUserId.value,
            nativeDeviceId.value
        )
    }.onSuccess { result ->
        syncDriverSessionLock(
            activeUserRole,
            driverSessionLockSnapshot,
            nativeDeviceId,
            driverStatusName,
            sessionConflictMessage,
            pendingDriverActivationStatusName,
            result.session,
            if (result.conflict) {
                SESSION_CONFLICT_MESSAGE
            } else {
                null
            }
        )
        activeUserId.value = pendingDriverUserId.value
        activeUserName.value = pendingDriverUserName.value
        activeUserRoleName.value = UserRole.DRIVER.name
        currentRoute.value = appScreenToRoute(AppScreen.DriverHome)
    }.onFailure {
        // Falls back to a fixed message when the exception carries none.
        loginServerError.value = it.message ?: "Nepodařilo se aktivovat řidičskou session."
        currentRoute.value = appScreenToRoute(AppScreen.Login)
    }
}
