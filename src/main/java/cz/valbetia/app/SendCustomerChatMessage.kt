/*
 * Sends a passenger chat message for an order, then refetches the whole chat so the list shows
 * what the server holds. Success clears the draft and image, and failure sets only the error.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun sendCustomerChatMessage(
    order: CustomerTrackedOrder,
    userId: String,
    text: String,
    imageDataUrl: String?,
    draftState: MutableState<String>,
    imageDataUrlState: MutableState<String?>,
    messagesState: MutableState<List<OrderChatMessage>>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    runCatching {
        sendOrderChatMessage(
            orderId = order.orderId,
            userId = userId,
            role = "passenger",
            text = text,
            imageDataUrl = imageDataUrl
        )
        // Runs only if sending did not throw, and its result becomes the new message list.
        fetchOrderChat(
            orderId = order.orderId,
            userId = userId,
            role = "passenger"
        )
    }.onSuccess { messages ->
        draftState.value = ""
        imageDataUrlState.value = null
        messagesState.value = messages
        errorState.value = null
    }.onFailure { error ->
        errorState.value = error.message ?: "Nepodařilo se odeslat zprávu."
    }
    // This is outside runCatching, so the busy flag is cleared after both success and failure.
    busyState.value = false
}
