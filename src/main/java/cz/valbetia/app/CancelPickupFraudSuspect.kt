/*
 * Cancels a pickup with the reason code fraud_suspect. Only a successful call clears the locally
 * stored order phase and the incoming order; a failure leaves both in place and stores an error
 * message in toPickupCancelError.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupFraudSuspect(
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
            "fraud_suspect"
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
        // A failure without a message still gets a fixed fallback text, so this branch never sets
        // the error state to null.
        toPickupCancelError.value = it.message ?: "Nepodařilo se zrušit jízdu."
    }
}
