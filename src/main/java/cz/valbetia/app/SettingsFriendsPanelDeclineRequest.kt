package cz.valbetia.app

internal suspend fun settingsFriendsPanelDeclineRequest(
    reloadFriends: suspend () -> Unit,
    item: FriendRequestItem,
    driverId: String
) {
    runCatching { friendActionRespond(item.id, driverId, false) }
    reloadFriends()
}
