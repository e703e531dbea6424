/*
 * Holds one device's identifier and two timestamps, kept as plain strings.
 */
package cz.valbetia.app

data class DriverSessionDeviceApi(
    val deviceId: String,
    val sessionStartedAt: String,
    val lastSeenAt: String
)
