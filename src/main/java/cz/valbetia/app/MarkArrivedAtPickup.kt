/*
 * Reports arrival at pickup to the server. Only if that succeeds does it record the arrival time
 * in memory and in preferences, and save the ARRIVED_PICKUP phase. Failures are swallowed and
 * change nothing locally.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Lokální fázi „na pickupu“ nastaví teprve po úspěchu na serveru.
 */
internal suspend fun markArrivedAtPickup(
    orderId: String,
    driverId: String,
    phasePrefs: SharedPreferences,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    incomingOrderId: String,
    localOrderPhase: MutableState<String?>,
    localOrderPhaseOrderId: MutableState<String?>,
) {
    runCatching {
        markArrivedPickup(orderId, driverId)
    }.onSuccess {
        val now = System.currentTimeMillis()
        localArrivedAtMs.value = now
        // Waiting becomes ready two seconds after arrival, e.g. now = 10_000 gives 12_000.
        waitingReadyAtMs.value = now + 2_000L
        // The arrival time is kept per order under the key arrived_<orderId>.
        phasePrefs.edit().putLong("arrived_$orderId", now).apply()
        persistLocalPhase(
            incomingOrderId,
            phasePrefs,
            localOrderPhase,
            localOrderPhaseOrderId,
            "ARRIVED_PICKUP",
        )
    }
}
