package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Keeps the ride phase of one order in phasePrefs under "phase_<orderId>" (the arrival time is kept
 * beside it under "arrived_<orderId>"), so a restarted app can bring the ride back.
 */
internal fun persistLocalPhase(
    orderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhase: MutableState<String?>,
    localOrderPhaseOrderId: MutableState<String?>,
    phase: String,
) {
    phasePrefs.edit().putString("phase_$orderId", phase).apply()
    localOrderPhase.value = phase
    localOrderPhaseOrderId.value = orderId
}

/** Forgets the kept phase and arrival time of the order and resets the local phase state. */
internal fun clearLocalPhase(
    orderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
) {
    phasePrefs.edit().remove("phase_$orderId").remove("arrived_$orderId").apply()
    localOrderPhaseOrderId.value = null
    localOrderPhase.value = null
    localArrivedAtMs.value = 0L
    waitingReadyAtMs.value = 0L
}
