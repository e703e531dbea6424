/*
 * Immutable value pairing an id and label with optional detail text.
 */
package cz.valbetia.app

data class OutgoingFriendRequest(
    val id: String,
    val label: String,
    val detail: String = ""
)
