/*
 * Declines by passing false where accepting passes true; errors are discarded before reloading.
 */
package cz.valbetia.app

suspend fun rejectFriendRequest(
    item: FriendRequestItem,
    driverId: String,
    reloadFriends: suspend () -> Unit,
) {
    runCatching { friendActionRespond(item.id, driverId, false) }
    reloadFriends()
}
