/*
 * Accepts the request, discarding any failure, then always reloads the friend list.
 */
package cz.valbetia.app

suspend fun acceptFriendRequest(
    item: FriendRequestItem,
    driverId: String,
    reloadFriends: suspend () -> Unit,
) {
    runCatching { friendActionRespond(item.id, driverId, true) }
    reloadFriends()
}
