/*
 * Cancels a pickup with reason "block_forever" through cancelFromPickupWithArrivedFallback.
 * Success clears the local phase of incomingOrderId and then calls onClearIncomingOrder. Any
 * thrown error only sets toPickupCancelError.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupBlockForever(
    orderId: String,
    driverId: String,
    incomingOrderId: String,
    onClearIncomingOrder: () -> Unit,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    toPickupCancelError: MutableState<String?>
) {
    runCatching {
        cancelFromPickupWithArrivedFallback(
            orderId,
            driverId,
            "block_forever"
        )
    }.onSuccess {
        // The arguments are positional, so their order must match clearLocalPhase's parameters,
        // unlike the named calls in the block_12h variants.
        clearLocalPhase(
            incomingOrderId,
            phasePrefs,
            localOrderPhaseOrderId,
            localOrderPhase,
            localArrivedAtMs,
            waitingReadyAtMs
        )
        onClearIncomingOrder()
    }.onFailure {
        // A fixed Czech message is used when the exception carries none.
        toPickupCancelError.value = it.message ?: "Nepodařilo se zrušit jízdu."
    }
}
