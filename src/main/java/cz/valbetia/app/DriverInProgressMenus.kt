/*
 * Builds the bottom menu for a ride in progress: a two-tap finish button, a route-change button
 * and a red cancel button. Whether the order still has stops picks the finish label and the second
 * tap's action, which is either reach stop or finish ride. finishConfirmActive is only read here.
 * The caller arms it through onArmFinishConfirm and must rebuild the list for the second tap to
 * act.
 */
package cz.valbetia.app

import androidx.compose.ui.graphics.Color

internal fun buildDriverInProgressBottomItems(
    incomingOrder: DriverIncomingOrder?,
    driverId: String,
    finishConfirmActive: Boolean,
    onArmFinishConfirm: () -> Unit,
    onReachStop: () -> Unit,
    onFinishRide: () -> Unit,
    onOpenRouteChange: () -> Unit,
    onOpenCancel: () -> Unit
): List<DriverMenuItem> {
    // With no order, a blank order id or a blank driver id, the in-progress menu is empty.
    if (incomingOrder == null || incomingOrder.id.isBlank() || driverId.isBlank()) {
        return emptyList()
    }
    val hasIntermediateStop = incomingOrder.stops.isNotEmpty()
    return listOf(
        DriverMenuItem(
            id = "in-progress-finish",
            label = if (hasIntermediateStop) {
                if (finishConfirmActive) "Jsem na zastávce\n(ještě jednou)" else "Jsem na zastávce\n(klikni dvakrát)"
            } else {
                if (finishConfirmActive) "Jsem v cíli\n(ještě jednou)" else "Jsem v cíli\n(klikni dvakrát)"
            },
            onClick = {
                // First tap arms the confirmation, second tap performs the action
                if (!finishConfirmActive) {
                    onArmFinishConfirm()
                } else {
                    if (hasIntermediateStop) onReachStop() else onFinishRide()
                }
            }
        ),
        DriverMenuItem(
            id = "in-progress-route-change",
            label = "Změnit trasu",
            onClick = onOpenRouteChange
        ),
        DriverMenuItem(
            id = "in-progress-cancel",
            label = "Zrušit jízdu",
            onClick = onOpenCancel,
            background = Color(0xFFDC2626)
        )
    )
}
