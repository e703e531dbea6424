/*
 * Immutable record pairing a driver and reference code with issue time, proof and expiry.
 */
package cz.valbetia.app

data class CustomerDirectRideVerification(
    val driverId: String,
    val driverName: String,
    val refCode: String,
    val issuedAtMs: Long,
    val proof: String,
    val expiresAtIso: String
)
