/*
 * Cancels a pickup with reason "block_12h" through cancelFromPickup. On success it clears the
 * local phase and then tells the caller to drop the incoming order. On failure only
 * toPickupCancelError changes.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupBlock12h(
    order: DriverIncomingOrder,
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
    // runCatching turns any exception from the cancel into a failure, so nothing is thrown to the
    // caller. The server call uses order.id, while the cleanup below is keyed by incomingOrderId.
    runCatching { cancelFromPickup(order.id, driverId, "block_12h") }
        .onSuccess {
            clearLocalPhase(
                orderId = incomingOrderId,
                phasePrefs = phasePrefs,
                localOrderPhaseOrderId = localOrderPhaseOrderId,
                localOrderPhase = localOrderPhase,
                localArrivedAtMs = localArrivedAtMs,
                waitingReadyAtMs = waitingReadyAtMs,
            )
            // This runs only after clearLocalPhase returns, so the local phase is already gone
            // when the caller drops the order.
            onClearIncomingOrder()
        }
        .onFailure { e -> toPickupCancelError.value = e.message ?: "Nepodařilo se zrušit jízdu." }
}
