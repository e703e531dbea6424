/*
 * Builds the ride outcome from the order and the current dialog states, then submits it. On
 * success it closes the rating dialog, resets the stored phase, clears the order and may pass on
 * an invoice path. A failure while building or submitting only sets passengerRatingError, leaving
 * passengerRatingOpen and the stored phase untouched for a retry.
 */
package cz.valbetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Submits the ride outcome, clears the local ride phase on success and, for customers without the app,
 * hands over the returned invoice path.
 */
internal suspend fun completeRideOutcome(
    incomingOrder: DriverIncomingOrder,
    driverId: String,
    reasonText: String,
    effectiveRideAmountCzk: Int,
    selectedCashOrQrMethod: MutableState<String>,
    paymentCollectedAtPickup: MutableState<Boolean>,
    passengerRatingValue: MutableState<Int>,
    onClearIncomingOrder: () -> Unit,
    onNoAppInvoiceReady: (String) -> Unit,
    passengerRatingError: MutableState<String?>,
    passengerRatingOpen: MutableState<Boolean>,
    incomingOrderId: String,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderIdState: MutableState<String?>,
    localOrderPhaseState: MutableState<String?>,
    localArrivedAtMsState: MutableState<Long>,
    waitingReadyAtMsState: MutableState<Long>
) {
    runCatching {
        // Combines the order's payment preference with the driver's chosen method and whether
        // payment was already collected at pickup.
        val payMode = paymentOutcomeMode(
            incomingOrder.paymentPreference,
            selectedCashOrQrMethod.value,
            paymentCollectedAtPickup.value
        )
        val ratingForCompletion = passengerRatingValue.value
        // A blank or whitespace-only reason is sent as null, not as an empty string.
        val outcomeReason = reasonText.ifBlank { null }
        submitRideOutcome(
            incomingOrder.id,
            driverId,
            payMode,
            ratingForCompletion,
            outcomeReason,
            effectiveRideAmountCzk
        )
    }.onSuccess { outcomeResp ->
        passengerRatingError.value = null
        passengerRatingOpen.value = false
        clearLocalPhase(
            orderId = incomingOrderId,
            phasePrefs = phasePrefs,
            localOrderPhaseOrderId = localOrderPhaseOrderIdState,
            localOrderPhase = localOrderPhaseState,
            localArrivedAtMs = localArrivedAtMsState,
            waitingReadyAtMs = waitingReadyAtMsState
        )
        onClearIncomingOrder()
        // A missing or blank noAppInvoicePath becomes null, so no invoice is handed over.
        val noAppInvoicePath = outcomeResp.optString("noAppInvoicePath").takeIf { it.isNotBlank() }
        // Forwarded only for no-app customers, matched after trimming and lowercasing on either
        // serviceCategory "no_app_customer" or passengerType "no_app". This runs after
        // onClearIncomingOrder.
        if (noAppInvoicePath != null &&
            (incomingOrder.serviceCategory?.trim()?.lowercase() == "no_app_customer" ||
                incomingOrder.passengerType.trim().lowercase() == "no_app")
        ) {
            onNoAppInvoiceReady(noAppInvoicePath)
        }
    }.onFailure { e ->
        passengerRatingError.value = e.message ?: "Nepodařilo se dokončit jízdu."
    }
}
