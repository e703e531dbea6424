package cz.valbetia.app

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.util.GeoPoint

internal fun createInlineMapPickerView(
    context: Context,
    tileSource: ITileSource,
    mapBgColor: Int,
    darkTheme: Boolean,
    initialLat: Double,
    initialLon: Double,
    selectedPoint: Pair<Double, Double>?,
    onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
    scope: CoroutineScope
): MapView {
    // The user agent is set before the MapView is built, because tile requests send it.
    Configuration.getInstance().userAgentValue = context.packageName
    val map = MapView(context).apply {
        setMultiTouchControls(true)
        setBuiltInZoomControls(false)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        setTilesScaledToDpi(true)
        setTileSource(tileSource)
        minZoomLevel = 3.0
        maxZoomLevel = 19.9
        setBackgroundColor(mapBgColor)
        applyWebLikeDarkMapFilter(this, darkTheme)
        controller.setZoom(16.0)
        controller.setCenter(GeoPoint(initialLat, initialLon))
    }

    // The marker stays invisible until a point has been chosen.
    val marker = Marker(map).apply {
        position = GeoPoint(initialLat, initialLon)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = circleMarkerIcon(context, Color.parseColor("#EF4444"), 24)
        title = "Vybraný bod"
        isEnabled = true
        alpha = if (selectedPoint == null) 0f else 1f
    }

    // The marker is always added, even when hidden, so a reset or tap only has to move it and
    // change its alpha.
    if (selectedPoint != null) {
        marker.position = GeoPoint(selectedPoint.first, selectedPoint.second)
    }
    map.overlays.add(marker)
    map.overlays.add(
        object : Overlay() {
            override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
                handleTapFromTouch(
                    map = mapView,
                    marker = marker,
                    eventX = e.x.toInt(),
                    eventY = e.y.toInt(),
                    onMapPointChanged = onMapPointChanged,
                    scope = scope
                )
                // Returning true consumes the confirmed tap so no later overlay handles it.
                return true
            }
        }
    )
    // A lifted finger counts as a tap; the event is not consumed so the map can still pan and zoom.
    map.setOnTouchListener { _, event ->
        if (event?.actionMasked == MotionEvent.ACTION_UP) {
            handleTapFromTouch(
                map = map,
                marker = marker,
                eventX = event.x.toInt(),
                eventY = event.y.toInt(),
                onMapPointChanged = onMapPointChanged,
                scope = scope
            )
        }
        false
    }
    // resetInlineMapPicker finds the marker through this tag. Any other tag leaves the marker
    // untouched on reset.
    map.tag = NoAppInlineMapPicker.InlinePickerMapState(marker = marker)
    return map
}

internal fun resetInlineMapPicker(
    mapView: MapView,
    darkTheme: Boolean,
    mapBgColor: Int,
    selectedPoint: Pair<Double, Double>?
) {
    // The theme and background are reapplied even when the tag lookup below fails.
    applyWebLikeDarkMapFilter(mapView, darkTheme)
    mapView.setBackgroundColor(mapBgColor)
    val state = mapView.tag as? NoAppInlineMapPicker.InlinePickerMapState ?: return
    if (selectedPoint != null) {
        state.marker.position = GeoPoint(selectedPoint.first, selectedPoint.second)
        state.marker.alpha = 1f
    } else {
        state.marker.alpha = 0f
    }
    mapView.invalidate()
}

// Reports the coordinates at once, then replaces them with the reverse-geocoded label when it arrives.
private fun handleTapFromTouch(
    map: MapView,
    marker: Marker,
    eventX: Int,
    eventY: Int,
    onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
    scope: CoroutineScope
) {
    // Without a projected point the tap is ignored and the callback never runs.
    val geo = map.projection.fromPixels(eventX, eventY) ?: return
    val point = Pair(geo.latitude, geo.longitude)
    val selectedText =
        "Vybraný bod (${String.format(Locale.US, "%.5f", point.first)}, ${String.format(Locale.US, "%.5f", point.second)})"
    marker.position = GeoPoint(point.first, point.second)
    marker.alpha = 1f
    map.invalidate()
    onMapPointChanged(selectedText, point)
    scope.launch {
        val resolved = runCatching { fetchReverseGeocodeLabel(point.first, point.second) }.getOrNull()
        // A failed or null lookup falls back to the coordinate text, so the callback always runs a
        // second time for the same point.
        onMapPointChanged(resolved ?: selectedText, point)
    }
}

fun buildFallbackPolyline(from: Pair<Double, Double>, to: Pair<Double, Double>): List<Pair<Double, Double>> {
    // The result has 25 points, both ends included. The steps are straight in lat/lng, e.g. (50,
    // 14) to (50, 14.24) advances 0.01 longitude per step.
    val steps = 24
    return (0..steps).map { idx ->
        val t = idx / steps.toDouble()
        val lat = from.first + (to.first - from.first) * t
        val lng = from.second + (to.second - from.second) * t
        Pair(lat, lng)
    }
}
