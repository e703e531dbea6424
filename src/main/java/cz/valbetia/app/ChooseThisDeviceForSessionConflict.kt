/*
 * Asks the server to keep the driver session on this device, then syncs the returned session into
 * Compose state. Unlike the other-device choice, the conflict message can stay when the server
 * still reports a pending switch.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun chooseThisDeviceForSessionConflict(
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
        // Both state values are read at call time, and the choice "this" is the only difference
        // from the other-device request.
        chooseDriverSessionDevice(activeUserId.value, nativeDeviceId.value, "this")
    }.onSuccess { result ->
        syncDriverSessionLock(
            activeUserRole,
            driverSessionLockSnapshot,
            nativeDeviceId,
            driverStatusName,
            sessionConflictMessage,
            pendingDriverActivationStatusName,
            result.session,
            // Keep the conflict prompt while a pending switch still involves this device.
            if (
                result.session?.pending != null &&
                (result.session?.pending?.deviceId == nativeDeviceId.value ||
                    result.session?.activeDeviceId == nativeDeviceId.value)
            ) {
                // For example, a pending switch naming another device still keeps the message when
                // activeDeviceId equals nativeDeviceId. A null pending always gives null, even if
                // this device is active.
                SESSION_CONFLICT_MESSAGE
            } else {
                null
            },
        )
    }.onFailure {
        loginServerError.value = "Nepodařilo se vyřešit konflikt zařízení."
    }
}
