package cz.valbetia.app

/**
 * A second device's pending claim on a driver's session lock; the choices stay null until made.
 */
data class DriverSessionConflictApi(
    val deviceId: String,
    val requestedAt: String,
    val challengerChoice: String?,
    val activeChoice: String?
)
