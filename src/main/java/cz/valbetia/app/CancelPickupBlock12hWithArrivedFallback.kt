/*
 * Follows the same flow as cancelPickupBlock12h, but the server call goes through
 * cancelFromPickupWithArrivedFallback and takes a raw order id instead of a DriverIncomingOrder.
 * On success the local phase is cleared and then the caller's clear callback runs.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * The reason is always "block_12h". Failure
 * only sets the error message and keeps local state.
 */
internal suspend fun cancelPickupBlock12hWithArrivedFallback(
    orderId: String,
    driverId: String,
    onClearIncomingOrder: () -> Unit,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    toPickupCancelError: MutableState<String?>,
) {
    // orderId is sent with the server cancel, while incomingOrderId keys the local phase that gets
    // cleared. The code does not check the two against each other.
    runCatching { cancelFromPickupWithArrivedFallback(orderId, driverId, "block_12h") }
        .onSuccess {
            clearLocalPhase(
                orderId = incomingOrderId,
                phasePrefs = phasePrefs,
                localOrderPhaseOrderId = localOrderPhaseOrderId,
                localOrderPhase = localOrderPhase,
                localArrivedAtMs = localArrivedAtMs,
                waitingReadyAtMs = waitingReadyAtMs,
            )
            // This is invoked only after the local cleanup, so the caller sees no leftover phase
            // for the order.
            onClearIncomingOrder()
        }
        .onFailure { e -> toPickupCancelError.value = e.message ?: "Nepodařilo se zrušit jízdu." }
}
