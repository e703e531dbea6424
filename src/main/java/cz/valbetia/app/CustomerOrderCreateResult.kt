/*
 * Carries a new order's id, plus a nullable route cache id and price.
 */
package cz.valbetia.app

data class CustomerOrderCreateResult(
    val orderId: String,
    val routeCacheId: String?,
    val priceCzk: Int?
)
