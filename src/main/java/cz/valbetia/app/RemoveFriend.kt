/*
 * Removes the friend by request id, ignoring failure, then refreshes the list.
 */
package cz.valbetia.app

suspend fun removeFriend(
    requestId: String,
    driverId: String,
    reloadFriends: suspend () -> Unit,
) {
    runCatching { friendActionRemove(requestId, driverId) }
    reloadFriends()
}
