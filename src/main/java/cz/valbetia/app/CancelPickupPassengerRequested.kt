/*
 * Cancels a pickup at the passenger's request through cancelFromPickup. On success it stores the
 * phase ARRIVED_PICKUP instead of clearing the phase, and the incoming order is not dropped.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun cancelPickupPassengerRequested(
    order: DriverIncomingOrder,
    driverId: String,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhase: MutableState<String?>,
    localOrderPhaseOrderId: MutableState<String?>,
    toPickupCancelError: MutableState<String?>,
) {
    runCatching { cancelFromPickup(order.id, driverId, "passenger_requested_cancel") }
        .onSuccess {
            // No arrival or waiting timestamps are passed here, unlike clearLocalPhase.
            persistLocalPhase(
                orderId = incomingOrderId,
                phasePrefs = phasePrefs,
                localOrderPhase = localOrderPhase,
                localOrderPhaseOrderId = localOrderPhaseOrderId,
                phase = "ARRIVED_PICKUP",
            )
        }
        .onFailure { e -> toPickupCancelError.value = e.message ?: "Nepodařilo se zrušit jízdu." }
}
