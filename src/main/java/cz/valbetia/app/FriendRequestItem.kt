/*
 * Describes a friend request with required id and name; detail defaults to an empty string.
 */
package cz.valbetia.app

data class FriendRequestItem(
    val id: String,
    val name: String,
    val detail: String = "",
)
