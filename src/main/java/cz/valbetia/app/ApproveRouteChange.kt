package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun approveRouteChange(
    currentOrder: CustomerTrackedOrder,
    userId: String,
    rows: List<CustomerAddressDraftRow>,
    activeProposal: PendingRouteChangeProposal,
    routePoints: MutableState<List<Pair<Double, Double>>>,
    pendingRouteProposal: MutableState<PendingRouteChangeProposal?>,
    routeProposalError: MutableState<String>,
    routeProposalBusy: MutableState<Boolean>,
) {
    runCatching {
        submitPassengerRouteChangeDecision(currentOrder.orderId, userId, accept = true)
        // Without a first-row position, or when the preview fails, the approval still counts. The
        // empty list leaves the current route in place while the proposal is cleared.
        val pickupPosition = rows.firstOrNull()?.position ?: return@runCatching emptyList()
        // Preview route: first row's position, proposal stops with coordinates, then the proposal's dropoff
        buildList {
            add(pickupPosition)
            activeProposal.stops.forEach { s ->
                val lat = s.lat ?: return@forEach
                val lon = s.lon ?: return@forEach
                add(lat to lon)
            }
            add(activeProposal.dropoffLat to activeProposal.dropoffLon)
        }.let { pts -> runCatching { fetchMultiPointRoutePreview(pts) }.getOrDefault(emptyList()) }
    }.onSuccess { pts ->
        if (pts.isNotEmpty()) routePoints.value = pts
        pendingRouteProposal.value = null
    }.onFailure { e ->
        routeProposalError.value = e.message ?: "Nepodařilo se potvrdit změnu trasy."
    }
    // Reset on success and failure alike, so the controls unlock after either outcome.
    routeProposalBusy.value = false
}
