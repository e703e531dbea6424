/*
 * Cancels the order at pickup with the "no_show" reason and, only after the server accepts, clears
 * the locally stored phase and the incoming order; on failure those stay intact and the error is
 * shown.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupNoShow(
    order: DriverIncomingOrder,
    driverId: String,
    onClearIncomingOrder: () -> Unit,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    toPickupCancelError: MutableState<String?>
) {
    runCatching { cancelFromPickup(order.id, driverId, "no_show") }
        .onSuccess {
            clearLocalPhase(
                incomingOrderId,
                phasePrefs,
                localOrderPhaseOrderId,
                localOrderPhase,
                localArrivedAtMs,
                waitingReadyAtMs
            )
            // Runs after the local phase is cleared.
            onClearIncomingOrder()
        }.onFailure {
            // The exception's message is preferred, with a fixed Czech fallback.
            toPickupCancelError.value = it.message ?: "Nepodařilo se zrušit jízdu."
        }
}
