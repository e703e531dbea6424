/*
 * Calls markArrivedPickup and continues only if it returns without throwing. It then records the
 * arrival time in memory and under the key "arrived_<order.id>" in phasePrefs, and persists
 * ARRIVED_PICKUP as the phase for incomingOrderId. A failure is swallowed with no state change.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun markArrivedPickupAndPersist(
    order: DriverIncomingOrder,
    driverId: String,
    phasePrefs: SharedPreferences,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    incomingOrderId: String,
    localOrderPhase: MutableState<String?>,
    localOrderPhaseOrderId: MutableState<String?>,
) {
    runCatching {
        markArrivedPickup(order.id, driverId)
    }.onSuccess {
        val now = System.currentTimeMillis()
        localArrivedAtMs.value = now
        // Waiting counts as ready two seconds after arrival, so now = 10_000 gives 12_000.
        waitingReadyAtMs.value = now + 2000L
        phasePrefs.edit().putLong("arrived_${order.id}", now).apply()
        persistLocalPhase(
            orderId = incomingOrderId,
            phasePrefs = phasePrefs,
            localOrderPhase = localOrderPhase,
            localOrderPhaseOrderId = localOrderPhaseOrderId,
            phase = "ARRIVED_PICKUP",
        )
    }
}
