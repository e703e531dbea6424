package cz.valbetia.app

import androidx.compose.runtime.MutableState

/**
 * Pošle zprávu řidiče v chatu k objednávce na cestě k pickupu a po úspěchu vymaže text z pole.
 */
internal suspend fun sendPickupChatMessage(
    order: DriverIncomingOrder,
    driverId: String,
    msg: String,
    toPickupChatText: MutableState<String>,
    toPickupChatError: MutableState<String>,
    toPickupChatBusy: MutableState<Boolean>,
) {
    // Sending unlocks whether or not the message went out.
    runCatching {
        sendOrderChatMessage(order.id, driverId, "driver", msg)
    }.onSuccess {
        // Cleared only on success, so failed text stays in the field to resend.
        toPickupChatText.value = ""
    }.onFailure {
        toPickupChatError.value = it.message ?: "Nepodařilo se odeslat zprávu."
    }
    toPickupChatBusy.value = false
}
