package cz.valbetia.app

internal suspend fun settingsFriendsPanelAcceptRequest(
    reloadFriends: suspend () -> Unit,
    item: FriendRequestItem,
    driverId: String
) {
    runCatching { friendActionRespond(item.id, driverId, true) }
    reloadFriends()
}
