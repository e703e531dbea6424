/*
 * Builds the driver's menu rows for the drive to the passenger pickup. The top row holds map
 * centering, GPS navigation, an optional help shield button and a ride summary card. The bottom
 * row holds arrival confirmation, chat and cancellation. Neither function keeps state: every
 * action goes out through a callback, and labels such as the shield countdown or the arrival
 * prompt change only when the caller rebuilds the lists with new arguments.
 */
package cz.valbetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Returns the top items in this order: centering control, GPS, shield (only with a non-blank
 * driver id) and the ride info card. Returns an empty list when there is no incoming order.
 */
@Composable
fun buildDriverToPickupTopItems(
    language: AppLanguage,
    incomingOrder: DriverIncomingOrder?,
    centerMode: MapCenterMode,
    mapZoom: Double,
    availableCenterModes: List<MapCenterMode>,
    centerBackground: Color,
    helpSignalStateName: String,
    helpShieldArmCount: Int,
    helpShieldArmExpiresAt: Long,
    driverId: String,
    onCenterModeChange: (MapCenterMode, Double) -> Unit,
    onOpenPickupNavigation: () -> Unit,
    onToggleHelpSignal: (Boolean) -> Unit,
    onArmHelpShield: () -> Unit
): List<DriverMenuItem> {
    if (incomingOrder == null) return emptyList()

    // Keeps only the first whitespace-separated word, so "  Jana Nováková " becomes "Jana". A
    // blank name splits to a single empty string, which fails takeIf and falls back to the
    // placeholder.
    val passengerFirstName = incomingOrder.passengerName
        .trim()
        .split(Regex("\\s+"))
        .firstOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: "Cestující"
    // Negative prices are clamped, so -50 shows "0 Kč". A null price shows the not-entered text
    // instead.
    val ridePriceLabel = incomingOrder.priceCzk
        ?.let { "${max(0, it)} Kč" }
        ?: "Cena nezadaná"
    val paymentLabel = incomingPaymentLabel(incomingOrder.paymentPreference)

    return buildList {
    add(
        DriverMenuItem(
            id = "center-topickup",
            label = "",
            background = centerBackground,
            customContent = {
                val cycleCenterMode = remember(availableCenterModes, centerMode, mapZoom, onCenterModeChange) {
                    {
                        // The click lambda is remembered against the current mode, zoom, list and
                        // callback, so it is rebuilt rather than left holding old values. A mode
                        // missing from the list counts as index 0, so the next pick is index 1.
                        val index = availableCenterModes.indexOf(centerMode).let { if (it >= 0) it else 0 }
                        // Wraps around: with three modes and the current one at index 2, the next
                        // index is 0. The list must be non-empty when clicked, because the modulo
                        // divides by its size.
                        val nextIndex = (index + 1) % availableCenterModes.size
                        val nextMode = availableCenterModes[nextIndex]
                        // Driver and navigation modes jump to the fixed zooms 17.5 and 18.0. Any
                        // other mode keeps the current zoom.
                        val nextZoom = when (nextMode) {
                            MapCenterMode.DRIVER -> 17.5
                            MapCenterMode.NAVIGATION -> 18.0
                            else -> mapZoom
                        }
                        onCenterModeChange(nextMode, nextZoom)
                    }
                }
                MapCenteringControl(
                    language = language,
                    centerMode = centerMode,
                    mapZoom = mapZoom,
                    onClick = cycleCenterMode
                )
            }
        )
    )

    add(
        DriverMenuItem(
            id = "gps-topickup",
            label = "GPS",
            onClick = onOpenPickupNavigation
        )
    )

    if (driverId.isNotBlank()) {
        val nowMs = System.currentTimeMillis()
        // Remaining arm time in whole seconds, never below 1 while unexpired. 1500 ms left gives
        // 1, and 400 ms also gives 1 rather than 0. A zero count or a past expiry gives 0. The
        // clock is read once per build.
        val armedSeconds = if (helpShieldArmCount > 0 && helpShieldArmExpiresAt > nowMs) {
            val millis = helpShieldArmExpiresAt - nowMs
            max(1, (millis / 1000L).toInt())
        } else {
            0
        }
        val state = helpSignalStateName
        // An unrecognised state yields null, so the item keeps its default background.
        val solidColor = when (state) {
            "accepted" -> Color(0xFF16A34A)
            "arrived" -> Color(0xFF7DD3FC)
            "pending" -> Color(0xFFF59E0B)
            else -> null
        }
        // Active signal states are checked first, so they override the arm count. With a count of
        // 1 and 12 s left, the label reads "🛡 2" over "12s".
        val label = when {
            state == "arrived" -> "🛡\nBlízko"
            state == "pending" || state == "accepted" -> "🛡\nPomoc"
            helpShieldArmCount > 0 -> "🛡 ${3 - helpShieldArmCount}\n${armedSeconds}s"
            else -> "🛡"
        }

        // In an active state a click calls onToggleHelpSignal(false). Otherwise it calls
        // onArmHelpShield.
        add(
            DriverMenuItem(
                id = "shield-inprogress",
                label = label,
                onClick = {
                    when (state) {
                        "accepted", "arrived", "pending" -> onToggleHelpSignal(false)
                        else -> onArmHelpShield()
                    }
                },
                background = solidColor
            )
        )
    }

    // Stacks name, price and payment as centred single-line texts within the padded cell.
    add(
        DriverMenuItem(
            id = "ride-info-topickup",
            label = "",
            customContent = {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = passengerFirstName,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = ridePriceLabel,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = paymentLabel,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    )
    }
}

/**
 * Returns nothing unless there is both an order and a non-blank driver id.
 */
fun buildDriverToPickupBottomItems(
    incomingOrder: DriverIncomingOrder?,
    driverId: String,
    confirmActive: Boolean,
    isPickupTooFar: Boolean,
    onArmArrivedConfirm: () -> Unit,
    onConfirmArrived: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenCancel: () -> Unit
): List<DriverMenuItem> {
    if (incomingOrder == null || driverId.isBlank()) return emptyList()
    return buildList {
        // Two-tap arrival: while confirmActive is false, a click only calls onArmArrivedConfirm.
        // The caller must then rebuild with confirmActive true, so that the next click reaches
        // onConfirmArrived and the label asks for one more tap.
        add(
            DriverMenuItem(
                id = "to-pickup-arrived",
                label = if (confirmActive) {
                    "Jsem na místě\n(ještě jednou)"
                } else {
                    "Jsem na místě\n(klikni dvakrát)"
                },
                onClick = {
                    if (!confirmActive) {
                        onArmArrivedConfirm()
                    } else {
                        onConfirmArrived()
                    }
                }
            )
        )
        add(DriverMenuItem(id = "to-pickup-chat", label = "Chat", onClick = onOpenChat))
        // Shown in red. It only opens the cancel flow through the callback and does not cancel
        // anything itself.
        add(
            DriverMenuItem(
                id = "to-pickup-cancel",
                label = "Zrušit jízdu",
                background = Color(0xFFDC2626),
                onClick = onOpenCancel
            )
        )
    }
}
