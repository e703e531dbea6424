/*
 * Starts the ride for the incoming order. Only if that call succeeds, it clears the pickup-payment
 * flag and persists the local phase as IN_PROGRESS. startRide uses incomingOrder.id, while the
 * phase is stored under incomingOrderId. A failure leaves all state unchanged.
 */
package cz.valbetia.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal suspend fun startRideAndPersist(
    incomingOrder: DriverIncomingOrder,
    driverId: String,
    paymentCollectedAtPickup: MutableState<Boolean>,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhase: MutableState<String?>,
    localOrderPhaseOrderId: MutableState<String?>,
) {
    runCatching {
        startRide(incomingOrder.id, driverId)
    }.onSuccess {
        paymentCollectedAtPickup.value = false
        persistLocalPhase(incomingOrderId, phasePrefs, localOrderPhase, localOrderPhaseOrderId, "IN_PROGRESS")
    }
}
