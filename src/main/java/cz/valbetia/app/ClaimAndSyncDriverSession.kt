/*
 * Claims the driver session for the current user id and device id, then passes the returned
 * session lock to syncDriverSessionLock together with the shared state that function updates. If
 * the claim throws, getOrNull yields null, so loginServerError is set and the function returns
 * before any sync happens.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

suspend fun claimAndSyncDriverSession(
    activeUserId: MutableState<String>,
    nativeDeviceId: MutableState<String>,
    loginServerError: MutableState<String?>,
    activeUserRole: UserRole?,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    driverStatusName: MutableState<String>,
    sessionConflictMessage: MutableState<String?>,
    pendingDriverActivationStatusName: MutableState<String>,
) {
    val claimResponse = runCatching {
        claimDriverSession(activeUserId.value, nativeDeviceId.value)
    }.getOrNull()
    if (claimResponse == null) {
        loginServerError.value = "Nepodařilo se ověřit aktivní zařízení."
        return
    }
    syncDriverSessionLock(
        activeUserRole = activeUserRole,
        driverSessionLockSnapshot = driverSessionLockSnapshot,
        nativeDeviceId = nativeDeviceId,
        driverStatusName = driverStatusName,
        sessionConflictMessage = sessionConflictMessage,
        pendingDriverActivationStatusName = pendingDriverActivationStatusName,
        lock = claimResponse.session,
        conflictMessage = if (claimResponse.conflict) {
            // A conflict flag in the claim response selects the shared conflict message; otherwise
            // null is passed as the conflict message.
            SESSION_CONFLICT_MESSAGE
        } else {
            null
        },
    )
}
