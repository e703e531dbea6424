/*
 * Builds the menu item lists for the driver's map screen: a main quick-action row, a
 * shift-earnings mini row and a pickup-radius mini row. Each builder only turns its arguments into
 * DriverMenuItem values and wires clicks to the caller's callbacks, keeping no state of its own.
 * The shift row's mode item calls onOpenMapMode, and the map row's mode item calls
 * onOpenShiftMode. The next center mode and the next status are computed here, but applying them
 * is left to onCenterModeChange and onStatusChange.
 */
package cz.valbetia.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Items come in this order: the center control, the status or recover button, QR, settings, and
 * then the two tilt buttons only while not idle. An idle driver gets four items and a busy one
 * gets six.
 */
@Composable
internal fun buildDriverDefaultQuickActions(
    language: AppLanguage,
    centerMode: MapCenterMode,
    mapZoom: Double,
    availableCenterModes: List<MapCenterMode>,
    centerBackground: Color,
    isIdleWaitingOrders: Boolean,
    status: DriverStatus,
    statusLabel: String,
    statusBackground: Color,
    onCenterModeChange: (MapCenterMode, Double) -> Unit,
    onStatusChange: (DriverStatus) -> Unit,
    onRecoverRide: () -> Unit,
    onOpenQrMenu: () -> Unit,
    onOpenSettings: () -> Unit,
    onTiltPlus: () -> Unit,
    onTiltMinus: () -> Unit
): List<DriverMenuItem> {
    return buildList {
        add(
            DriverMenuItem(
                id = "center",
                label = "",
                background = centerBackground,
                customContent = {
                    MapCenteringControl(
                        language,
                        centerMode,
                        mapZoom,
                        {
                            // Cycle to the next available center mode, with a preset zoom for some modes
                            val currentIndex = availableCenterModes.indexOf(centerMode).takeIf { it >= 0 } ?: 0
                            // indexOf returns -1 for a mode missing from the list, so the cycle
                            // falls back to index 0. With three modes and the current one at index
                            // 2, the next is (2 + 1) % 3 = 0, which wraps to the first. The list
                            // must not be empty, since % 0 throws ArithmeticException.
                            val nextIndex = (currentIndex + 1) % availableCenterModes.size
                            val nextMode = availableCenterModes[nextIndex]
                            // The driver and navigation modes jump to fixed zooms of 17.5 and
                            // 18.0, and any other mode keeps the current mapZoom.
                            val nextZoom = when (nextMode) {
                                MapCenterMode.DRIVER -> 17.5
                                MapCenterMode.NAVIGATION -> 18.0
                                else -> mapZoom
                            }
                            onCenterModeChange(nextMode, nextZoom)
                        }
                    )
                }
            )
        )
        // The status toggle shows only while idle and waiting for orders; otherwise its slot holds
        // a recover-ride button.
        if (isIdleWaitingOrders) {
            add(
                DriverMenuItem(
                    id = "status",
                    label = statusLabel,
                    onClick = {
                        // Cycle AVAILABLE -> BUSY -> OFFLINE -> AVAILABLE
                        val nextStatus = when (status) {
                            DriverStatus.AVAILABLE -> DriverStatus.BUSY
                            DriverStatus.BUSY -> DriverStatus.OFFLINE
                            DriverStatus.OFFLINE -> DriverStatus.AVAILABLE
                        }
                        onStatusChange(nextStatus)
                    },
                    background = statusBackground
                )
            )
        } else {
            add(
                DriverMenuItem(
                    id = "recover_ride",
                    label = "Návrat\ndo jízdy",
                    onClick = onRecoverRide
                )
            )
        }
        add(DriverMenuItem(id = "qr", label = "QR", onClick = onOpenQrMenu))
        add(DriverMenuItem(id = "menu", label = "⚙", onClick = onOpenSettings))
        if (!isIdleWaitingOrders) {
            add(DriverMenuItem(id = "tilt_plus", label = "Tilt+", onClick = onTiltPlus))
            add(DriverMenuItem(id = "tilt_minus", label = "Tilt-", onClick = onTiltMinus))
        }
    }
}

internal fun buildDriverShiftMiniActions(
    language: AppLanguage,
    shiftCardCzk: Int,
    shiftCashCzk: Int,
    shiftQrCzk: Int,
    onOpenMapMode: () -> Unit,
    onOpenDailyEarnings: () -> Unit,
    onOpenAchievements: () -> Unit
): List<DriverMenuItem> {
    // This is the sum of the three payment types; for example, card 200, cash 150 and QR 50 give ∑
    // 400.
    val shiftTotalCzk = shiftCardCzk + shiftCashCzk + shiftQrCzk
    return listOf(
        DriverMenuItem(id = "mode", label = t(language, "shift"), onClick = onOpenMapMode),
        DriverMenuItem(
            id = "shift-summary",
            label = "💳 $shiftCardCzk\n💵 $shiftCashCzk\nQR $shiftQrCzk\n∑ $shiftTotalCzk",
            onClick = onOpenDailyEarnings
        ),
        DriverMenuItem(id = "shift-achievements", label = "🏆", onClick = onOpenAchievements)
    )
}

internal fun buildDriverMapMiniActions(
    language: AppLanguage,
    pickupRadiusKm: Int,
    radiusVisible: Boolean,
    centerMode: MapCenterMode,
    onOpenShiftMode: () -> Unit,
    onIncreaseRadius: () -> Unit,
    onDecreaseRadius: () -> Unit,
    onToggleRadius: () -> Unit
): List<DriverMenuItem> {
    return listOf(
        DriverMenuItem(id = "mode", label = t(language, "map"), onClick = onOpenShiftMode),
        DriverMenuItem(id = "map-plus", label = "+", onClick = onIncreaseRadius),
        DriverMenuItem(id = "map-minus", label = "-", onClick = onDecreaseRadius),
        DriverMenuItem(
            id = "map-toggle",
            label = when {
                // The branches are checked in order, so a radius of zero or less always shows the
                // local-zone label instead of a km value. A 5 km radius that is hidden shows the
                // show-radius text above "5 km".
                pickupRadiusKm <= 0 && radiusVisible ->
                    "${t(language, "map_hide_radius")}\n${t(language, "map_local_zone")}"
                pickupRadiusKm <= 0 ->
                    "${t(language, "map_show_radius")}\n${t(language, "map_local_zone")}"
                radiusVisible ->
                    "${t(language, "map_hide_radius")}\n${pickupRadiusKm} km"
                else ->
                    "${t(language, "map_show_radius")}\n${pickupRadiusKm} km"
            },
            onClick = onToggleRadius
        )
    )
}
