package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun settingsFriendsPanelSendRequest(
    reloadFriends: suspend () -> Unit,
    loading: MutableState<Boolean>,
    code: String,
    driverId: String,
    infoMessage: MutableState<String>,
    searchCode: MutableState<String>
) {
    loading.value = true
    runCatching {
        val target = findDriverByLicenseCode(code, driverId)
        if (target == null) infoMessage.value = "Řidič nenalezen."
        else {
            sendFriendRequestToDriver(driverId, target.first)
            infoMessage.value = "Žádost odeslána: ${target.second}"
            searchCode.value = ""
        }
    }.onFailure { infoMessage.value = it.message ?: "Odeslání žádosti selhalo." }
    reloadFriends()
    loading.value = false
}
