package cz.valbetia.app

import androidx.compose.runtime.MutableState

/**
 * Applies a session-lock answer to the local state: the snapshot and the conflict prompt always
 * follow the server. For a driver whose lock another device holds, the status is parked OFFLINE and
 * remembered in pendingDriverActivationStatusName; once this device holds the lock again, the
 * remembered status comes back.
 */
internal fun syncDriverSessionLock(
    activeUserRole: UserRole?,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    nativeDeviceId: MutableState<String>,
    driverStatusName: MutableState<String>,
    sessionConflictMessage: MutableState<String?>,
    pendingDriverActivationStatusName: MutableState<String>,
    lock: DriverSessionLockApi?,
    conflictMessage: String?,
) {
    driverSessionLockSnapshot.value = lock
    sessionConflictMessage.value = conflictMessage
    if (activeUserRole == UserRole.CUSTOMER || lock == null) return
    if (lock.activeDeviceId != nativeDeviceId.value) {
        if (driverStatusName.value != DriverStatus.OFFLINE.name) {
            pendingDriverActivationStatusName.value = driverStatusName.value
            driverStatusName.value = DriverStatus.OFFLINE.name
        }
    } else if (pendingDriverActivationStatusName.value.isNotBlank()) {
        driverStatusName.value = pendingDriverActivationStatusName.value
        pendingDriverActivationStatusName.value = ""
    }
}
