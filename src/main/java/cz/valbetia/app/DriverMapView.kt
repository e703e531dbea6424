/*
 * Shows the driver's map by hosting an osmdroid MapView in Compose. The factory builds the view
 * once, keeps a MapViewState in the view's tag and installs touch and map listeners. The update
 * block runs on every recomposition, takes that state back from the tag and brings markers, lines
 * and areas in line with the current arguments. Routes and stops are rebuilt only when their key
 * strings change, while the radius circle and queue zone are redrawn on every pass. The camera is
 * then moved by centerMode, and the time is stored in programmaticCameraUntilMs.
 */
package cz.valbetia.app

import android.annotation.SuppressLint
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.osmdroid.config.Configuration
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import java.util.Locale
import kotlin.math.abs

/**
 * The driver's osmdroid map: the driver's marker turned by the bearing, the route to the pickup and
 * the passenger's route, pickup, dropoff, stop and passenger markers, the pickup radius circle, the
 * queue zone and other drivers. The camera follows centerMode unless the driver has just moved the
 * map by hand (MapViewState.userGestureUntilMs).
 */
@SuppressLint("ClickableViewAccessibility")
@Composable
internal fun DriverMapView(
    modifier: Modifier,
    driverLat: Double,
    driverLon: Double,
    driverBearingDeg: Float?,
    zoom: Double,
    centerMode: MapCenterMode,
    routePoints: List<Pair<Double, Double>>,
    passengerRoutePoints: List<Pair<Double, Double>>,
    pickupPoint: Pair<Double, Double>?,
    dropoffPoint: Pair<Double, Double>?,
    stopPoints: List<Pair<Double, Double>>,
    passengerCurrentPoint: Pair<Double, Double>?,
    visibleDrivers: List<VisibleDriverApi>,
    showDriverMarker: Boolean,
    showPickupRadius: Boolean,
    pickupRadiusKm: Int,
    queueZonePolygon: List<Pair<Double, Double>>,
    onZoomChanged: (Double) -> Unit,
    onUserGesture: () -> Unit,
    onNavigationDebugTap: (String) -> Unit,
    navigationTiltLevel: Int,
) {
    // The factory and its listeners are created only once, so they read these delegates to reach
    // the newest lambdas instead of the ones captured at first composition.
    val zoomCallback by rememberUpdatedState(onZoomChanged)
    val gestureCallback by rememberUpdatedState(onUserGesture)
    val debugTapCallback by rememberUpdatedState(onNavigationDebugTap)
    // The touch listener reads the mode through this delegate for the same reason, so a mode
    // change needs no new listener.
    val currentCenterMode by rememberUpdatedState(centerMode)
    // Each tilt level adds 8 degrees, and negative levels count as zero: level 3 tilts the whole
    // view 24 degrees about its x axis. Only the NAVIGATION mode is tilted.
    val tiltDeg = if (centerMode == MapCenterMode.NAVIGATION) navigationTiltLevel.coerceAtLeast(0) * 8f else 0f
    AndroidView(
        modifier = modifier.graphicsLayer { rotationX = tiltDeg },
        factory = { context ->
            Configuration.getInstance().userAgentValue = context.packageName
            MapView(context).apply {
                setTileSource(apiTileSource())
                setMultiTouchControls(true)
                // Zooming is done by pinching because the built-in zoom buttons are hidden.
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                // The state is created once per view and stored in the tag, so each update call
                // can get back the same markers, keys and touch flags.
                val state = MapViewState(
                    driverMarker = Marker(this).apply {
                        icon = ContextCompat.getDrawable(context, org.osmdroid.library.R.drawable.twotone_navigation_black_48)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        isFlat = true
                        // With no info window, tapping the marker opens no bubble.
                        setInfoWindow(null)
                    },
                )
                tag = state
                // The driver marker is added first. Lines and areas are later inserted at index 0,
                // which keeps them below it.
                overlays.add(state.driverMarker)
                controller.setZoom(zoom)
                // The first camera uses the values from the first composition. After that, only
                // the update block moves it.
                controller.setCenter(GeoPoint(driverLat, driverLon))
                addMapListener(DriverMapListener(this, { gestureCallback() }, { z -> zoomCallback(z) }))
                setOnTouchListener { _, event ->
                    when (event.actionMasked) {
                        // Each new touch resets the tracking and keeps the start point, which the
                        // drag check measures from.
                        MotionEvent.ACTION_DOWN -> {
                            state.touchInProgress = true
                            state.touchMovedEnough = false
                            state.pointerCount = 1
                            state.touchStartX = event.x
                            state.touchStartY = event.y
                        }
                        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE -> {
                            state.pointerCount = event.pointerCount
                            // The distance is the sum of the x and y offsets in pixels. Moving 10
                            // right and 15 down gives 25, which is over 24 and counts as a drag.
                            // The flag stays set until the next ACTION_DOWN.
                            if (abs(event.x - state.touchStartX) + abs(event.y - state.touchStartY) > 24f) {
                                state.touchMovedEnough = true
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // A debug tap must end with ACTION_UP, must not have moved far enough
                            // to be a drag, and must happen in NAVIGATION mode. A cancelled touch
                            // sends nothing.
                            if (event.actionMasked == MotionEvent.ACTION_UP && !state.touchMovedEnough &&
                                currentCenterMode == MapCenterMode.NAVIGATION
                            ) {
                                // The US locale keeps a dot as the decimal separator, so the
                                // message reads like "bearing=90.0 zoom=16.50".
                                debugTapCallback(
                                    "bearing=${state.lastNavigationBearing} zoom=${"%.2f".format(Locale.US, zoomLevelDouble)}",
                                )
                            }
                            state.touchInProgress = false
                            state.pointerCount = 0
                            // A pinch is reported once the fingers leave the map.
                            reportZoomIfNeeded({ z -> zoomCallback(z) }, state, zoomLevelDouble, true)
                        }
                    }
                    // Returning false leaves the event to the MapView's own handling, so panning
                    // and pinching keep working.
                    false
                }
            }
        },
        onRelease = { map -> map.onDetach() },
        update = { map ->
            val state = map.tag as MapViewState
            val now = System.currentTimeMillis()
            val driverPoint = GeoPoint(driverLat, driverLon)
            state.driverMarker.position = driverPoint
            state.driverMarker.rotation = -(driverBearingDeg ?: 0f)

            val routeKey = "$routePoints|$passengerRoutePoints".hashCode().toString()
            if (routeKey != state.lastRouteKey) {
                // The key joins the text of both lists, so a change in either one rebuilds both
                // lines together.
                state.lastRouteKey = routeKey
                state.routeToPickupLine = replaceRouteLine(map, state.routeToPickupLine, routePoints, 0xFF2563EB.toInt())
                state.passengerRouteLine = replaceRouteLine(map, state.passengerRouteLine, passengerRoutePoints, 0xFF16A34A.toInt())
            }
            state.pickupMarker = placePointMarker(map, state.pickupMarker, pickupPoint, null)
            state.dropoffMarker = placePointMarker(map, state.dropoffMarker, dropoffPoint, null)
            state.passengerMarker = placePointMarker(map, state.passengerMarker, passengerCurrentPoint, org.osmdroid.library.R.drawable.person)

            val stopsKey = stopPoints.toString()
            if (stopsKey != state.lastStopsKey) {
                // Old stop markers are taken off the map before new ones are made for the current
                // list.
                state.lastStopsKey = stopsKey
                map.overlays.removeAll(state.stopMarkers)
                state.stopMarkers.clear()
                stopPoints.forEach { point -> placePointMarker(map, null, point, null)?.let { state.stopMarkers.add(it) } }
            }

            val visibleIds = visibleDrivers.map { it.id }.toSet()
            state.visibleDriverMarkers.keys.filter { it !in visibleIds }.forEach { id ->
                map.overlays.remove(state.visibleDriverMarkers.remove(id))
            }
            visibleDrivers.forEach { driver ->
                state.visibleDriverMarkers.getOrPut(driver.id) {
                    // Markers of drivers whose id has left the list were removed just above. An id
                    // seen for the first time gets a half-transparent arrow that is added to the
                    // map once, while known ids only have their position moved.
                    Marker(map).apply {
                        icon = ContextCompat.getDrawable(map.context, org.osmdroid.library.R.drawable.twotone_navigation_black_48)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        alpha = 0.5f
                        setInfoWindow(null)
                        map.overlays.add(this)
                    }
                }.position = GeoPoint(driver.lat, driver.lon)
            }

            state.radiusCircle?.let { map.overlays.remove(it) }
            state.radiusCircle = if (showPickupRadius && pickupRadiusKm > 0) {
                // The radius is turned from kilometres into metres around the driver's current
                // point, so 3 km becomes a 3000 m circle. A radius of zero or less draws no
                // circle.
                areaPolygon(map, Polygon.pointsAsCircle(driverPoint, pickupRadiusKm * 1000.0), 0xFF2563EB.toInt())
            } else null
            state.currentAreaOverlay?.let { map.overlays.remove(it) }
            state.currentAreaOverlay = if (queueZonePolygon.size >= 3) {
                // Fewer than three points cannot enclose an area, so no zone is drawn in that
                // case.
                areaPolygon(map, queueZonePolygon.map { GeoPoint(it.first, it.second) }, 0xFFF59E0B.toInt())
            } else null

            // Camera: a new centre mode always applies; otherwise not while a user gesture holds.
            val modeChanged = state.lastCenterMode != centerMode
            state.lastCenterMode = centerMode
            if (centerMode == MapCenterMode.NAVIGATION && driverBearingDeg != null) {
                // The bearing is remembered, so when a later update brings a null bearing the map
                // keeps its last orientation.
                state.lastNavigationBearing = driverBearingDeg
                state.lastNavigationBearingAtMs = now
            }
            map.mapOrientation = if (centerMode == MapCenterMode.NAVIGATION) -(state.lastNavigationBearing ?: 0f) else 0f
            if (modeChanged || now >= state.userGestureUntilMs) {
                // Each camera move is marked as made by code for the next 700 ms.
                state.programmaticCameraUntilMs = now + 700L
                when (centerMode) {
                    MapCenterMode.FREE -> Unit
                    MapCenterMode.DRIVER, MapCenterMode.AURA, MapCenterMode.NAVIGATION -> {
                        // The zoom is reset only when it differs by more than 0.01, so small
                        // differences do not cause a re-zoom on every update.
                        if (abs(map.zoomLevelDouble - zoom) > 0.01) map.controller.setZoom(zoom)
                        map.controller.setCenter(driverPoint)
                    }
                    MapCenterMode.CURRENT_ROUTE, MapCenterMode.FULL_ROUTE -> {
                        // The current route is the leg being driven; the full route adds the passenger's
                        // route, stops and both ends, and the driver when showDriverMarker asks for it.
                        val routeFrame = if (centerMode == MapCenterMode.CURRENT_ROUTE) {
                            // Before there is a route to the pickup, the passenger's route is
                            // framed instead.
                            routePoints.ifEmpty { passengerRoutePoints }
                        } else {
                            routePoints + passengerRoutePoints + stopPoints + listOfNotNull(pickupPoint, dropoffPoint)
                        }
                        val framed = routeFrame.map { GeoPoint(it.first, it.second) } +
                            if (showDriverMarker || centerMode == MapCenterMode.CURRENT_ROUTE) listOf(driverPoint) else emptyList()
                        // Fitting a box needs at least two points and a view that has been laid
                        // out. It uses 64 px of padding and no animation. Otherwise the camera
                        // centres on the first point, or on the driver when the list is empty.
                        if (framed.size >= 2 && map.width > 0 && map.height > 0) {
                            map.zoomToBoundingBox(BoundingBox.fromGeoPointsSafe(framed), false, 64)
                        } else {
                            map.controller.setCenter(framed.firstOrNull() ?: driverPoint)
                        }
                    }
                }
            }
            map.invalidate()
        },
    )
}

/** Swaps a route line for one over points (drawn under the markers); fewer than two points give none. */
private fun replaceRouteLine(map: MapView, old: Polyline?, points: List<Pair<Double, Double>>, color: Int): Polyline? {
    old?.let { map.overlays.remove(it) }
    // The old line has already been removed at this point, so returning null leaves no line on the
    // map.
    if (points.size < 2) return null
    return Polyline(map).apply {
        setPoints(points.map { GeoPoint(it.first, it.second) })
        outlinePaint.color = color
        outlinePaint.strokeWidth = 10f
        setInfoWindow(null)
        // Index 0 draws the line beneath the markers that were added before it.
        map.overlays.add(0, this)
    }
}

/** Moves a point marker (made on first use, with iconRes or the default pin) or removes it for a null point. */
private fun placePointMarker(map: MapView, old: Marker?, point: Pair<Double, Double>?, iconRes: Int?): Marker? {
    if (point == null) {
        old?.let { map.overlays.remove(it) }
        return null
    }
    // An existing marker is reused and only moved, so the overlay list does not grow on each
    // update.
    val marker = old ?: Marker(map).apply {
        if (iconRes != null) icon = ContextCompat.getDrawable(map.context, iconRes)
        // The bottom anchor puts the tip of the pin on the point.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        setInfoWindow(null)
        map.overlays.add(this)
    }
    marker.position = GeoPoint(point.first, point.second)
    return marker
}

/** A see-through area (radius circle or zone) drawn under everything else. */
private fun areaPolygon(map: MapView, points: List<GeoPoint>, color: Int): Polygon = Polygon(map).apply {
    setPoints(points)
    // The fill keeps the colour's RGB but sets its alpha to 0x22, so 0xFF2563EB becomes
    // 0x222563EB. The outline stays fully opaque.
    fillPaint.color = (color and 0x00FFFFFF) or 0x22000000
    outlinePaint.color = color
    outlinePaint.strokeWidth = 3f
    setInfoWindow(null)
    map.overlays.add(0, this)
}
