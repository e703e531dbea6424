/*
 * Holds a snapshot of a customer's active order; only orderId and status must be given.
 */
package cz.valbetia.app

/**
 * The other fields default to false or null, and data-class equality and copy cover all seven.
 */
data class CustomerActiveOrderApi(
    val orderId: String,
    val status: String,
    val passengerDriverReviewSubmitted: Boolean = false,
    val completedDriverName: String? = null,
    val completedDriverId: String? = null,
    val activeDriverId: String? = null,
    val routeChangeProposal: PendingRouteChangeProposal? = null
)
