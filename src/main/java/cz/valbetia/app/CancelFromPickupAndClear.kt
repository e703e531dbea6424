/*
 * Calls cancelFromPickupWithArrivedFallback for orderId with the fixed reason string
 * "vehicle_breakdown". On success it clears the stored phase state keyed by incomingOrderId, then
 * calls onClearIncomingOrder. On a thrown error it only writes a message into toPickupCancelError
 * and leaves local state untouched.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelFromPickupAndClear(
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
    runCatching {
        cancelFromPickupWithArrivedFallback(orderId, driverId, "vehicle_breakdown")
    }.onSuccess {
        clearLocalPhase(
            orderId = incomingOrderId,
            phasePrefs = phasePrefs,
            localOrderPhaseOrderId = localOrderPhaseOrderId,
            localOrderPhase = localOrderPhase,
            localArrivedAtMs = localArrivedAtMs,
            waitingReadyAtMs = waitingReadyAtMs,
        )
        onClearIncomingOrder()
    }.onFailure {
        // A throwable without a message falls back to a fixed text, so this state is never set to
        // null here.
        toPickupCancelError.value = it.message ?: "Nepodařilo se zrušit jízdu."
    }
}
