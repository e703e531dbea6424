/*
 * Holds one order chat message, where the text and the image data URL may each be null.
 */
package cz.valbetia.app

data class OrderChatMessage(
    val id: String,
    val senderRole: String,
    val text: String?,
    val imageDataUrl: String?,
    val createdAt: String,
)
