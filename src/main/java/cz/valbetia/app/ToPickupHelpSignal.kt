/*
 * Sends or cancels the driver's help signal, depending on request. On success it sets the state to
 * pending or idle and zeroes the shield arm count and expiry. On failure it shows the error
 * message or the Czech fallback that matches the action.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun toPickupHelpSignal(
    driverId: String,
    request: Boolean,
    helpSignalStateName: MutableState<String>,
    helpShieldArmCount: MutableState<Int>,
    helpShieldArmExpiresAt: MutableState<Long>,
    toPickupChatError: MutableState<String>,
) {
    runCatching {
        sendDriverHelpSignal(driverId, request)
    }.onSuccess {
        helpSignalStateName.value = if (request) "pending" else "idle"
        helpShieldArmCount.value = 0
        helpShieldArmExpiresAt.value = 0L
    }.onFailure { error ->
        toPickupChatError.value =
            error.message ?: if (request) "Nepodařilo se odeslat žádost o pomoc." else "Nepodařilo se zrušit žádost o pomoc."
    }
}
