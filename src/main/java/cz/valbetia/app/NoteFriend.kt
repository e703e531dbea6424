/*
 * Saves a note on a friend, swallowing any error, then reloads the friends.
 */
package cz.valbetia.app

suspend fun noteFriend(
    targetId: String,
    driverId: String,
    note: String,
    reloadFriends: suspend () -> Unit,
) {
    runCatching { friendActionNote(targetId, driverId, note) }
    reloadFriends()
}
