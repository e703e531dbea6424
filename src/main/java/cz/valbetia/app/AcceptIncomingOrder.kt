/*
 * Accepts the incoming order for the current user id, silently discarding any exception the
 * request throws.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

suspend fun acceptIncomingOrder(
    order: DriverIncomingOrder,
    activeUserId: MutableState<String>,
) {
    runCatching {
        respondToIncomingOrder(
            orderId = order.id,
            driverId = activeUserId.value,
            accept = true,
        )
    }
}
