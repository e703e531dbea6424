/*
 * Immutable ride-creation payload: order id, optional route cache id and whole-number price in
 * CZK.
 */
package cz.valbetia.app

data class NoAppRideCreateApi(
    val orderId: String,
    val routeCacheId: String?,
    val priceCzk: Int,
)
