/*
 * Starts the ride through startRide and, only if it returns without throwing, marks payment as
 * still pending and persists IN_PROGRESS as the phase for incomingOrderId. A thrown error is
 * swallowed and leaves both states unchanged.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun startRideWithPaymentPending(
    order: DriverIncomingOrder,
    driverId: String,
    paymentCollectedAtPickup: MutableState<Boolean>,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhase: MutableState<String?>,
    localOrderPhaseOrderId: MutableState<String?>,
) {
    runCatching {
        startRide(order.id, driverId)
    }.onSuccess {
        paymentCollectedAtPickup.value = false
        persistLocalPhase(
            orderId = incomingOrderId,
            phasePrefs = phasePrefs,
            localOrderPhase = localOrderPhase,
            localOrderPhaseOrderId = localOrderPhaseOrderId,
            phase = "IN_PROGRESS",
        )
    }
}
