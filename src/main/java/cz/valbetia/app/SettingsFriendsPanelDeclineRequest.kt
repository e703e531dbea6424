package cz.valbetia.app

private suspend fun settingsFriendsPanelDeclineRequest(
    reloadFriends: suspend () -> Unit,
    item: FriendRequestItem,
    driverId: String
) {
    runCatching { friendActionRespond(item.id, driverId, false) }
    reloadFriends()
}
