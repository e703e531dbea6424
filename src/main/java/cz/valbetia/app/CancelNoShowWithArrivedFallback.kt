/*
 * Wraps the no-show cancel in runCatching, so any exception becomes a message in
 * toPickupCancelErrorState instead of propagating. The stored phase reset and the incoming-order
 * callback run only after the cancel call returns normally.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Cancels the order at pickup as a no-show and clears the locally stored ride phase on success. */
internal suspend fun cancelNoShowWithArrivedFallback(
    incomingOrder: DriverIncomingOrder,
    driverId: String,
    onClearIncomingOrder: () -> Unit,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderIdState: MutableState<String?>,
    localOrderPhaseState: MutableState<String?>,
    localArrivedAtMsState: MutableState<Long>,
    waitingReadyAtMsState: MutableState<Long>,
    toPickupCancelErrorState: MutableState<String?>
) {
    runCatching {
        // The reason is fixed to "no_show". The remote call uses incomingOrder.id, while the local
        // reset below uses the separate incomingOrderId argument.
        cancelFromPickupWithArrivedFallback(incomingOrder.id, driverId, "no_show")
    }.onSuccess {
        clearLocalPhase(
            orderId = incomingOrderId,
            phasePrefs = phasePrefs,
            localOrderPhaseOrderId = localOrderPhaseOrderIdState,
            localOrderPhase = localOrderPhaseState,
            localArrivedAtMs = localArrivedAtMsState,
            waitingReadyAtMs = waitingReadyAtMsState
        )
        onClearIncomingOrder()
    }.onFailure { e ->
        toPickupCancelErrorState.value = e.message ?: "Nepodařilo se ukončit jízdu."
    }
}
