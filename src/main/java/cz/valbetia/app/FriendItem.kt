/*
 * Describes a friend with required id and name; nickname and detail default to empty strings.
 */
package cz.valbetia.app

data class FriendItem(
    val id: String,
    val name: String,
    val nickname: String = "",
    val detail: String = "",
)
