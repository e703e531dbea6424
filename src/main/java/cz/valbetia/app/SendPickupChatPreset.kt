package cz.valbetia.app

import androidx.compose.runtime.MutableState

/** Sends a preset chat message from the driver and always releases the busy flag afterwards. */
internal suspend fun sendPickupChatPreset(
    incomingOrder: DriverIncomingOrder,
    driverId: String,
    preset: String,
    toPickupChatError: MutableState<String>,
    toPickupChatBusy: MutableState<Boolean>
) {
    runCatching {
        sendOrderChatMessage(
            orderId = incomingOrder.id,
            userId = driverId,
            role = "driver",
            text = preset
        )
    }.onFailure { e ->
        toPickupChatError.value = e.message ?: "Nepodařilo se odeslat zprávu."
    }
    // Outside runCatching, so the flag resets after success and failure alike; this function never
    // sets it true.
    toPickupChatBusy.value = false
}
