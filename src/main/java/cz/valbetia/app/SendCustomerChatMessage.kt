package cz.valbetia.app

internal suspend fun sendCustomerChatMessage(
    order: CustomerTrackedOrder,
    userId: String,
    text: String,
    imageDataUrl: String?,
    draftState: androidx.compose.runtime.MutableState<String>,
    imageDataUrlState: androidx.compose.runtime.MutableState<String?>,
    messagesState: androidx.compose.runtime.MutableState<List<OrderChatMessage>>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    busyState: androidx.compose.runtime.MutableState<Boolean>
) {
    // The chat is refetched after sending. If either call throws, the draft and image stay for a
    // retry.
    val result = runCatching {
        sendOrderChatMessage(
            orderId = order.orderId,
            userId = userId,
            role = "passenger",
            text = text,
            imageDataUrl = imageDataUrl
        )
        fetchOrderChat(
            orderId = order.orderId,
            userId = userId,
            role = "passenger"
        )
    }
    result.onSuccess { messages ->
        draftState.value = ""
        imageDataUrlState.value = null
        // Replaces the list with the server's copy rather than appending the sent message.
        messagesState.value = messages
        errorState.value = null
    }.onFailure { error ->
        errorState.value = error.message ?: "Nepodařilo se odeslat zprávu."
    }
    // Cleared on success and failure alike.
    busyState.value = false
}
