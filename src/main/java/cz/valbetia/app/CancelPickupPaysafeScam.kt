/*
 * Cancels an order from the pickup screen with the reason "paysafe_scam". On success it clears the
 * locally stored phase and then lets the caller drop the incoming order. On failure it shows the
 * error in the pickup chat state instead.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Zruší jízdu z obrazovky pickupu (včetně „už jsem dorazil“), vymaže lokální fázi a nakonec
 * zavolá [onClearIncomingOrder].
 */
internal suspend fun cancelPickupPaysafeScam(
    order: DriverIncomingOrder,
    driverId: String,
    onClearIncomingOrder: () -> Unit,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    toPickupChatError: MutableState<String>,
    toPickupChatBusy: MutableState<Boolean>,
    toPickupChatOpen: MutableState<Boolean>,
) {
    // runCatching turns any thrown exception into a failure, so the busy and open flags below are
    // reset on both paths.
    runCatching {
        cancelFromPickupWithArrivedFallback(order.id, driverId, "paysafe_scam")
    }.onSuccess {
        // The local phase is cleared only after the server accepts the cancel, so a failed call
        // leaves it intact.
        clearLocalPhase(
            incomingOrderId,
            phasePrefs,
            localOrderPhaseOrderId,
            localOrderPhase,
            localArrivedAtMs,
            waitingReadyAtMs,
        )
        onClearIncomingOrder()
    }.onFailure {
        toPickupChatError.value = it.message ?: "Nepodařilo se zrušit jízdu."
    }
    toPickupChatBusy.value = false
    toPickupChatOpen.value = false
}
