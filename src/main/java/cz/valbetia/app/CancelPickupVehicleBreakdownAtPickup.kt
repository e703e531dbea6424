/*
 * Cancels a pickup with the reason code vehicle_breakdown. Only a successful call clears the local
 * phase state and the incoming order; any thrown error is turned into a message in
 * toPickupCancelError.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupVehicleBreakdownAtPickup(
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
            "vehicle_breakdown"
        )
    }.onSuccess {
        // The phase is cleared by incomingOrderId rather than orderId, and it is cleared before
        // onClearIncomingOrder runs.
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
        toPickupCancelError.value = it.message ?: "Nepodařilo se zrušit jízdu."
    }
}
