/*
 * Builds the three bottom-menu entries shown while a driver waits on an incoming order. Each entry
 * is wired to a callback supplied by the caller.
 */
package cz.valbetia.app

import androidx.compose.ui.graphics.Color

fun buildDriverWaitingBottomItems(
    incomingOrder: DriverIncomingOrder?,
    driverId: String,
    launchEnabled: Boolean,
    launchRemainingMs: Long,
    onLaunchRide: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenCancel: () -> Unit,
): List<DriverMenuItem> {
    // With no order, a blank order id or a blank driver id, the result is an empty menu.
    val order = incomingOrder ?: return emptyList()
    if (order.id.isBlank() || driverId.isBlank()) return emptyList()
    // While launch is disabled, the first label counts whole seconds rounded up and never shows
    // less than 1: 1500 ms gives (1500+999)/1000 = 2, and 0 ms shows 1. Its click does nothing and
    // its background changes.
    return listOf(
        DriverMenuItem(
            id = "waiting-start-ride",
            label = if (launchEnabled) "Vyrazit" else "Vyrazit\nza ${((launchRemainingMs + 999L) / 1000L).coerceAtLeast(1L)} s",
            onClick = { if (launchEnabled) onLaunchRide() },
            background = Color(if (launchEnabled) 0xFF16A34A else 0xFF64748B),
        ),
        DriverMenuItem(
            id = "waiting-chat",
            label = "Chat",
            onClick = onOpenChat,
        ),
        DriverMenuItem(
            id = "waiting-cancel",
            label = "Zrušit jízdu",
            onClick = onOpenCancel,
            background = Color(0xFFDC2626),
        )
    )
}
