/*
 * Holds one incoming ride order as the driver sees it: passenger profile and history counts,
 * price, payment and category, passenger, pickup and dropoff coordinates, cached route ids and the
 * intermediate stops. It is an immutable data class with no logic. Nullable fields may be absent,
 * while stops is never null but may be empty.
 */
package cz.valbetia.app

/**
 * Each coordinate is its own nullable Double, so a latitude can be present without its longitude;
 * check both before using a point.
 */
data class DriverIncomingOrder(
    val id: String,
    val status: String,
    val passengerName: String,
    val passengerType: String,
    val passengerRating: Double?,
    val passengerOrders: Int?,
    val passengerCompleted: Int?,
    val passengerFriendNote: String?,
    val suspiciousReason: String?,
    val serviceCategory: String?,
    val priceCzk: Int?,
    val paymentPreference: String?,
    val passengerNoShow: Int?,
    val passengerLat: Double?,
    val passengerLon: Double?,
    val pickupLabel: String?,
    val pickupLat: Double?,
    val pickupLon: Double?,
    val dropoffLabel: String?,
    val dropoffLat: Double?,
    val dropoffLon: Double?,
    val routeCacheId: String?,
    val driverToPickupRouteCacheId: String?,
    val stops: List<OrderStopPoint>
)
