/*
 * Sends the same vehicle_breakdown reason code through the same cancel call as the at-pickup
 * variant, so the two produce identical cancel requests. Success clears the local phase state and
 * the incoming order; failure only sets an error message.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupVehicleBreakdownBeforeArrival(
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
        // it.message may be null, and in that case the fixed fallback text is stored instead.
        toPickupCancelError.value = it.message ?: "Nepodařilo se zrušit jízdu."
    }
}
