/*
 * Sends a rejecting decision for the order's route change proposal. The pending proposal is
 * cleared only on success; on failure, the error message is stored instead.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun rejectRouteChange(
    currentOrder: CustomerTrackedOrder,
    userId: String,
    pendingRouteProposal: MutableState<PendingRouteChangeProposal?>,
    routeProposalError: MutableState<String>,
    routeProposalBusy: MutableState<Boolean>,
) {
    runCatching {
        submitPassengerRouteChangeDecision(currentOrder.orderId, userId, accept = false)
    }.onSuccess {
        pendingRouteProposal.value = null
    }.onFailure { e ->
        routeProposalError.value = e.message ?: "Nepodařilo se odmítnout změnu trasy."
    }
    // Runs after either outcome, so the busy flag clears whether the decision succeeded or failed.
    routeProposalBusy.value = false
}
