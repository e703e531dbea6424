/*
 * Asks the server to let the other device keep the driver session. On success, it passes the
 * returned session into the shared Compose state through syncDriverSessionLock with a null
 * conflict message, so the prompt is always cleared after this choice.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun chooseOtherDeviceForSessionConflict(
    activeUserId: MutableState<String>,
    nativeDeviceId: MutableState<String>,
    loginServerError: MutableState<String?>,
    activeUserRole: UserRole,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    driverStatusName: MutableState<String>,
    sessionConflictMessage: MutableState<String?>,
    pendingDriverActivationStatusName: MutableState<String>,
) {
    runCatching {
        chooseDriverSessionDevice(activeUserId.value, nativeDeviceId.value, "other")
    }.onSuccess { result ->
        syncDriverSessionLock(
            activeUserRole,
            driverSessionLockSnapshot,
            nativeDeviceId,
            driverStatusName,
            sessionConflictMessage,
            pendingDriverActivationStatusName,
            result.session,
            null,
        )
    }.onFailure {
        // Only a failed request lands here, and session state stays as it was. An exception thrown
        // inside syncDriverSessionLock is not caught by this chain.
        loginServerError.value = "Nepodařilo se vyřešit konflikt zařízení."
    }
}
