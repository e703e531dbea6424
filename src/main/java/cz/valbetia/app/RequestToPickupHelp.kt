/*
 * Sends a help request for the driver. On success it marks the signal pending and zeroes the
 * shield arm count and expiry. On failure it shows the error message or a Czech fallback.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun requestToPickupHelp(
    driverId: String,
    helpSignalStateName: MutableState<String>,
    helpShieldArmCount: MutableState<Int>,
    helpShieldArmExpiresAt: MutableState<Long>,
    toPickupChatError: MutableState<String>,
) {
    runCatching {
        sendDriverHelpSignal(driverId, true)
    }.onSuccess {
        helpSignalStateName.value = "pending"
        helpShieldArmCount.value = 0
        helpShieldArmExpiresAt.value = 0L
    }.onFailure { error ->
        toPickupChatError.value = error.message ?: "Nepodařilo se odeslat žádost o pomoc."
    }
}
