/*
 * Holds a direct-ride QR reference code and payload, with issue time in milliseconds and expiry as
 * an ISO string.
 */
package cz.valbetia.app

data class DirectRideQrApi(
    val refCode: String,
    val payload: String,
    val issuedAtMs: Long,
    val expiresAtIso: String
)
