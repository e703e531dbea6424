/*
 * Carries a notification launch action with its order and driver identifiers and a nonce.
 */
package cz.valbetia.app

data class NotificationLaunchAction(
    val nonce: Long,
    val action: String,
    val orderId: String,
    val driverId: String,
)
