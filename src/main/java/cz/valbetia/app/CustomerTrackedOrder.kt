/*
 * Tracks one order's status and driver details. Every field except id and status has a default of
 * false, null or 0L, so only those two must be passed.
 */
package cz.valbetia.app

internal data class CustomerTrackedOrder(
    val orderId: String,
    val status: String,
    val passengerDriverReviewSubmitted: Boolean = false,
    val completedDriverName: String? = null,
    val completedDriverId: String? = null,
    val activeDriverId: String? = null,
    val arrivedPickupAtMs: Long = 0L
)
