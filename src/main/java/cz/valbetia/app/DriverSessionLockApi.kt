/*
 * Pairs the active device and its start time with all listed devices and a nullable pending
 * conflict.
 */
package cz.valbetia.app

data class DriverSessionLockApi(
    val activeDeviceId: String,
    val activeSince: String,
    val devices: List<DriverSessionDeviceApi>,
    val pending: DriverSessionConflictApi?
)
