/*
 * Draws the driver's main screen: a map area placed between two menu bands, with overlays on top
 * of the map that depend on the driver's state. In portrait the bands run along the top and
 * bottom, and in landscape along the left and right. DriverMainLayout measures the available space
 * to size both bands and insets the content box by them. It then draws the map and its overlays,
 * paints opaque backdrops over the band areas, and finally places the two menus. The bottom or
 * right band shows one item list, picked by a fixed priority. DriverMiniMenu draws one strip
 * against a chosen edge and splits it equally among its items.
 */
package cz.valbetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Later children draw over earlier ones, so the order is: the content box, then the band
 * backdrops, then the top menu, then the bottom menu. The overlays inside the content box are
 * arranged the same way, with the map first and every overlay above it.
 */
@Composable
fun DriverMainLayout(
    isLandscape: Boolean,
    isIdleWaitingOrders: Boolean,
    driverLat: Double,
    driverLon: Double,
    driverBearingDeg: Float?,
    mapZoom: Double,
    centerMode: MapCenterMode,
    hasIncomingOffered: Boolean,
    routeToPickupPoints: List<Pair<Double, Double>>,
    passengerRoutePoints: List<Pair<Double, Double>>,
    pickupPoint: Pair<Double, Double>?,
    dropoffPoint: Pair<Double, Double>?,
    stopPoints: List<Pair<Double, Double>>,
    passengerCurrentPoint: Pair<Double, Double>?,
    visibleDrivers: List<VisibleDriverApi>,
    radiusVisible: Boolean,
    pickupRadiusKm: Int,
    queueZonePolygon: List<Pair<Double, Double>>,
    queueAhead: Int,
    queueTotal: Int,
    zoneDriverTotal: Int,
    queueProgressPercent: Int,
    queueZoneName: String?,
    waitingBubbleText: String?,
    onQueueBarClick: () -> Unit,
    navTiltLevel: Int,
    navDebugHandler: (String) -> Unit,
    onZoomChanged: (Double) -> Unit,
    onUserMapMove: () -> Unit,
    onTiltPlus: () -> Unit,
    onTiltMinus: () -> Unit,
    topMenuItems: List<DriverMenuItem>,
    incomingOrderPresent: Boolean,
    incomingActionItems: List<DriverMenuItem>,
    toPickupBottomItems: List<DriverMenuItem>,
    waitingPassengerBottomItems: List<DriverMenuItem>,
    inProgressBottomItems: List<DriverMenuItem>,
    miniActions: List<DriverMenuItem>
) {
    // The quick menu always gets topMenuItems, and the mini menu position takes the
    // state-dependent list chosen at the end of this function.
    val quickMenuPosition = if (isLandscape) DriverMenuPosition.LEFT else DriverMenuPosition.TOP
    val miniMenuPosition = if (isLandscape) DriverMenuPosition.RIGHT else DriverMenuPosition.BOTTOM
    // These two sizes reserve space only while idle: an 18dp queue lane on the right edge and a
    // 10dp progress strip along the bottom.
    val idleLaneWidth = 18.dp
    val queueLaneBottomGap = 10.dp
    // The map is inset by the same amounts, so it never draws under the queue lane or the progress
    // strip.
    val mapRightPadding = if (isIdleWaitingOrders) idleLaneWidth else 0.dp
    val mapBottomPadding = if (isIdleWaitingOrders) queueLaneBottomGap else 0.dp

    // The constraints let both band thicknesses scale with the screen.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // Landscape sizes the bands from the width and portrait from the height. For example, a
        // portrait height of 800dp gives an 86.4dp quick menu and a 129.6dp mini menu, while a
        // landscape width of 900dp gives 135dp and 178.2dp.
        val quickMenuSize = if (isLandscape) maxWidth * 0.150f else maxHeight * 0.108f
        val miniMenuSize = if (isLandscape) maxWidth * 0.198f else maxHeight * 0.162f
        // The surface colour is read here so the band backdrops below can use it outside the
        // content box scope.
        val backdropColor = MaterialTheme.colorScheme.surface
        // The content box is padded by both band thicknesses on the active axis, so the map and
        // overlays stay between the menus. clipToBounds keeps map drawing from spilling into the
        // bands.
        Box(
            modifier = (if (isLandscape) {
                Modifier
                    .fillMaxSize()
                    .padding(start = quickMenuSize, end = miniMenuSize)
            } else {
                Modifier
                    .fillMaxSize()
                    .padding(top = quickMenuSize, bottom = miniMenuSize)
            })
                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                .clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The map gets its own clipped box so the idle insets apply only to the map and
                // not to the overlays aligned in the parent.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = mapRightPadding, bottom = mapBottomPadding)
                        .clipToBounds(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // An incoming offer forces the full-route view whatever the caller's mode is.
                    // Only the map sees this override; the tilt buttons further down still test
                    // the raw centerMode.
                    val effectiveCenterMode = if (hasIncomingOffered) MapCenterMode.FULL_ROUTE else centerMode
                    // The pickup radius is drawn only while idle, even when the caller has turned
                    // it on.
                    val mapRadiusVisible = radiusVisible && isIdleWaitingOrders
                    // The lambda is keyed on onZoomChanged, so it is rebuilt only when that
                    // callback changes. Reported zooms are clamped to 3.0..19.9; for example, 21.0
                    // is passed on as 19.9 and 2.5 as 3.0.
                    val clampedOnZoomChanged: (Double) -> Unit = remember(onZoomChanged) {
                        { z -> onZoomChanged(z.coerceIn(3.0, 19.9)) }
                    }
                    // The driver marker flag follows hasIncomingOffered, and map gestures are
                    // forwarded unchanged to onUserMapMove.
                    DriverMapView(
                        modifier = Modifier.fillMaxSize(),
                        driverLat = driverLat,
                        driverLon = driverLon,
                        driverBearingDeg = driverBearingDeg,
                        zoom = mapZoom,
                        centerMode = effectiveCenterMode,
                        routePoints = routeToPickupPoints,
                        passengerRoutePoints = passengerRoutePoints,
                        pickupPoint = pickupPoint,
                        dropoffPoint = dropoffPoint,
                        stopPoints = stopPoints,
                        passengerCurrentPoint = passengerCurrentPoint,
                        visibleDrivers = visibleDrivers,
                        showDriverMarker = hasIncomingOffered,
                        showPickupRadius = mapRadiusVisible,
                        pickupRadiusKm = pickupRadiusKm,
                        queueZonePolygon = queueZonePolygon,
                        onZoomChanged = clampedOnZoomChanged,
                        onUserGesture = onUserMapMove,
                        onNavigationDebugTap = navDebugHandler,
                        navigationTiltLevel = navTiltLevel
                    )
                }
                // The queue lane hugs the top end and stops 10dp above the bottom, leaving that
                // corner free next to the progress strip. A tap anywhere in the lane calls
                // onQueueBarClick.
                if (isIdleWaitingOrders) {
                    BoxWithConstraints(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .width(idleLaneWidth)
                            .fillMaxHeight()
                            .padding(bottom = queueLaneBottomGap)
                            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                            .clickable { onQueueBarClick() }
                            .testTag("queue_bar")
                    ) {
                        // Marker position along the queue bar: 0 at the top, 1 at the bottom
                        val queueMarkerFraction = if (queueTotal <= 1) 0f else (queueAhead.toFloat() / (queueTotal - 1)).coerceIn(0f, 1f)
                        // For example, a 400dp lane with 2 drivers ahead out of 5 gives
                        // queueMarkerFraction 0.5, so the arrows start 200dp from the top.
                        val queueMarkerY = maxHeight * queueMarkerFraction
                        // A 10dp track centred in the lane is filled with a top-to-bottom
                        // gradient. The 999dp corner radius fully rounds both ends.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .width(10.dp)
                                .fillMaxHeight()
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF16A34A),
                                            Color(0xFFF59E0B),
                                            Color(0xFFEF4444)
                                        )
                                    ),
                                    RoundedCornerShape(999.dp)
                                )
                        )
                        // The arrows are pushed down by queueMarkerY. With queueTotal of 0 or 1
                        // they stay at the top. A queueAhead of queueTotal-1 or more clamps to 1,
                        // so the padding equals the full lane height.
                        Column(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(top = queueMarkerY),
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "◀",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The second arrow is nudged 2dp to the right, and the zero spacing
                            // stacks it directly under the first.
                            Text(
                                text = "◀",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(start = 2.dp)
                            )
                        }
                        // A small badge at the bottom centre of the lane shows zoneDriverTotal; a
                        // negative count is shown as 0.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 2.dp)
                                .width(10.dp)
                                .height(20.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(0.dp)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = zoneDriverTotal.coerceAtLeast(0).toString(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.ExtraBold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }
                    // The progress strip spans the width minus the lane, so it ends where the lane
                    // begins instead of running under it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(end = idleLaneWidth)
                            .height(queueLaneBottomGap)
                            .background(MaterialTheme.colorScheme.surface)
                    ) {
                        // The fill fraction is the percent clamped to 0..100 and divided by 100.
                        // For example, 65 fills 0.65 of the strip, 150 fills all of it, and -5
                        // fills none.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(queueProgressPercent.coerceIn(0, 100) / 100f)
                                .background(MaterialTheme.colorScheme.primary)
                        )
                    }
                }
                // The zone label appears only when the radius toggle is on but the radius is 0 or
                // less. While idle, its 22dp end padding clears the 18dp lane with 4dp to spare.
                if (radiusVisible && pickupRadiusKm <= 0) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = if (isIdleWaitingOrders) 22.dp else 8.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
                        tonalElevation = 2.dp,
                        shadowElevation = 4.dp
                    ) {
                        // ifBlank turns a blank name into null, so both null and blank names fall
                        // back to the fixed text.
                        Text(
                            text = "Zóna: ${(queueZoneName?.ifBlank { null } ?: "Mimo zónu")}",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // The tilt controls use the caller's centerMode, not the offer override, and are
                // hidden while idle.
                if (centerMode == MapCenterMode.NAVIGATION && !isIdleWaitingOrders) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 8.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                                // Both buttons have square corners, zero content padding and a
                                // fixed 78x34dp size. Each calls its callback directly, and the
                                // resulting tilt reaches the map only through navTiltLevel.
                                Button(
                                    onClick = onTiltPlus,
                                    shape = RoundedCornerShape(0.dp),
                                    contentPadding = PaddingValues(0.dp),
                                    modifier = Modifier.width(78.dp).height(34.dp)
                                ) { Text("TILT+") }
                                Button(
                                    onClick = onTiltMinus,
                                    shape = RoundedCornerShape(0.dp),
                                    contentPadding = PaddingValues(0.dp),
                                    modifier = Modifier.width(78.dp).height(34.dp)
                                ) { Text("TILT-") }
                    }
                }
                // The content box is already inset by the bottom menu, so in portrait the bubble sits
                // 8dp above it. In landscape that menu sits on the right, so a fixed 10dp is used.
                if (!waitingBubbleText.isNullOrBlank()) {
                    // The bubble is bottom-centred in the content box, which already ends at the
                    // bottom band in portrait.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                start = 12.dp,
                                end = 12.dp,
                                bottom = if (isLandscape) 10.dp else 8.dp
                            ),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        tonalElevation = 3.dp,
                        shadowElevation = 6.dp
                    ) {
                        // After the isNullOrBlank check the compiler treats waitingBubbleText as a
                        // non-null String here.
                        Text(
                            text = waitingBubbleText,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
        // The backdrops fill the band areas even when the chosen menu list is empty and
        // DriverMiniMenu draws nothing. In that case the band still shows as an opaque strip.
        if (isLandscape) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxHeight()
                    .width(quickMenuSize)
                    .background(backdropColor)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxHeight()
                    .width(miniMenuSize)
                    .background(backdropColor)
            )
        } else {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .height(quickMenuSize)
                    .background(backdropColor)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(miniMenuSize)
                    .background(backdropColor)
            )
        }
        // An empty topMenuItems leaves only the backdrop, because DriverMiniMenu returns early.
        DriverMiniMenu(
            position = quickMenuPosition,
            thickness = quickMenuSize,
            items = topMenuItems
        )
        // The first matching branch wins: an incoming offer with an order present, then to-pickup,
        // waiting-passenger, in-progress, and finally miniActions. For example, if both
        // toPickupBottomItems and inProgressBottomItems are non-empty, only the to-pickup items
        // show. The incoming branch is taken even when incomingActionItems is empty, which leaves
        // the band blank.
        if (hasIncomingOffered && incomingOrderPresent) {
            DriverMiniMenu(
                position = miniMenuPosition,
                thickness = miniMenuSize,
                items = incomingActionItems
            )
        } else if (toPickupBottomItems.isNotEmpty()) {
            DriverMiniMenu(
                position = miniMenuPosition,
                thickness = miniMenuSize,
                items = toPickupBottomItems
            )
        } else if (waitingPassengerBottomItems.isNotEmpty()) {
            DriverMiniMenu(
                position = miniMenuPosition,
                thickness = miniMenuSize,
                items = waitingPassengerBottomItems
            )
        } else if (inProgressBottomItems.isNotEmpty()) {
            DriverMiniMenu(
                position = miniMenuPosition,
                thickness = miniMenuSize,
                items = inProgressBottomItems
            )
        } else {
            // This is the fallback when no trip list has items. An empty miniActions also leaves
            // the band blank.
            DriverMiniMenu(
                position = miniMenuPosition,
                thickness = miniMenuSize,
                items = miniActions
            )
        }
    }
}

/**
 * Fills its parent and aligns a single strip to the edge named by position. thickness is the
 * strip's width for LEFT/RIGHT and its height for TOP/BOTTOM. Every item gets an equal share of
 * the strip's length through weight(1f), with 2dp between items. edgeOffset pads the strip on its
 * own edge and defaults to none.
 */
@Composable
fun DriverMiniMenu(
    position: DriverMenuPosition,
    thickness: Dp,
    edgeOffset: Dp = 0.dp,
    items: List<DriverMenuItem>
) {
    // With no items nothing is drawn, not even the strip's surface background.
    if (items.isEmpty()) return
    val isLateral = position == DriverMenuPosition.LEFT || position == DriverMenuPosition.RIGHT
    val itemContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = when (position) {
            DriverMenuPosition.TOP -> Alignment.TopStart
            DriverMenuPosition.BOTTOM -> Alignment.BottomStart
            DriverMenuPosition.LEFT -> Alignment.TopStart
            DriverMenuPosition.RIGHT -> Alignment.TopEnd
        }
    ) {
        if (isLateral) {
            // Lateral menus are a full-height column of fixed width, so items are stacked
            // vertically.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(thickness)
                    .run {
                        // Inside run the receiver is the modifier chain so far, so padding extends
                        // it. Only the LEFT and RIGHT branches can run in this column, but as an
                        // expression the when must cover all four values.
                        when (position) {
                            DriverMenuPosition.TOP -> padding(top = edgeOffset)
                            DriverMenuPosition.BOTTOM -> padding(bottom = edgeOffset)
                            DriverMenuPosition.LEFT -> padding(start = edgeOffset)
                            DriverMenuPosition.RIGHT -> padding(end = edgeOffset)
                        }
                    }
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                items.forEach { item ->
                    val containerColor = item.background ?: itemContainerColor
                    // The weight divides the column height after padding and gaps. For example,
                    // 600dp with three items gives (600 - 4 - 4) / 3 ≈ 197.3dp each. Each item's
                    // test tag is menu_ followed by its id. The item is clickable only when
                    // onClick is non-null.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .testTag("menu_${item.id}")
                            .background(containerColor)
                            .then(
                                if (item.onClick != null) Modifier.clickable { item.onClick.invoke() }
                                else Modifier
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Custom content replaces the label entirely, so active only affects items
                        // drawn with the default text.
                        if (item.customContent != null) {
                            item.customContent.invoke()
                        } else {
                            Text(
                                text = item.label,
                                fontWeight = if (item.active) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                }
            }
        } else {
            // Horizontal menus are a full-width row of fixed height, so items sit side by side.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(thickness)
                    .run {
                        // Only the TOP and BOTTOM branches can run in this row; the lateral ones
                        // satisfy exhaustiveness.
                        when (position) {
                            DriverMenuPosition.TOP -> padding(top = edgeOffset)
                            DriverMenuPosition.BOTTOM -> padding(bottom = edgeOffset)
                            DriverMenuPosition.LEFT -> padding(start = edgeOffset)
                            DriverMenuPosition.RIGHT -> padding(end = edgeOffset)
                        }
                    }
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                items.forEach { item ->
                    val containerColor = item.background ?: itemContainerColor
                    // Items share the row width equally. For example, 400dp with four items gives
                    // (400 - 4 - 6) / 4 = 97.5dp each. Tagging and clickability follow the same
                    // rules as the column.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .testTag("menu_${item.id}")
                            .background(containerColor)
                            .then(
                                if (item.onClick != null) Modifier.clickable { item.onClick.invoke() }
                                else Modifier
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // As in the column, customContent takes precedence over the label and its
                        // weight.
                        if (item.customContent != null) {
                            item.customContent.invoke()
                        } else {
                            Text(
                                text = item.label,
                                fontWeight = if (item.active) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                }
            }
        }
    }
}
