/*
 * Bundles a proposed dropoff label and coordinates with draft stops; the price and creation time
 * may be null.
 */
package cz.valbetia.app

data class PendingRouteChangeProposal(
    val dropoffLabel: String,
    val dropoffLat: Double,
    val dropoffLon: Double,
    val stops: List<RouteEditDraftStop>,
    val proposedPriceCzk: Int? = null,
    val createdAt: String? = null
)
