package cz.valbetia.app

internal suspend fun settingsFriendsPanelCancelRequest(
    reloadFriends: suspend () -> Unit,
    item: OutgoingFriendRequest,
    driverId: String
) {
    runCatching { friendActionCancel(item.id, driverId) }
    reloadFriends()
}
