/*
 * Keeps a zoom-based camera state and one destination marker on a single MapView. The constructor
 * registers a zoom listener, so cameraState follows every zoom, and centerOn also writes it
 * directly. setRouteDestination, clearRouteDestination and fitRouteBounds share the one marker,
 * and whether it is in map.overlays is how they tell if a destination is set. Call destroy last:
 * it removes the listener and the marker and detaches the map.
 */
package cz.valbetia.app

import android.content.Context
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

data class NavigationCameraState(val zoom: Double)

/**
 * Camera and destination marker over one MapView.
 */
class NavigationEngine(
    context: Context,
    private val map: MapView,
    cacheBase: () -> String,
) {
    /**
     * Stays null until the first centerOn or zoom event.
     */
    val cameraState = mutableStateOf<NavigationCameraState?>(null)
    private val destinationMarker = Marker(map).apply {
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = circleMarkerIcon(context, Color.parseColor("#EF4444"), 20)
    }
    private val mapListener = object : MapListener {
        override fun onScroll(event: ScrollEvent?): Boolean = false

        override fun onZoom(event: ZoomEvent?): Boolean {
            cameraState.value = NavigationCameraState(map.zoomLevelDouble)
            return false
        }
    }

    init {
        map.addMapListener(mapListener)
    }

    fun setSatelliteOverlay(enabled: Boolean) {
        map.satelliteOverlay.value = enabled
    }

    fun centerOn(lat: Double, lon: Double, zoom: Double) {
        map.controller.setZoom(zoom)
        map.controller.setCenter(GeoPoint(lat, lon))
        cameraState.value = NavigationCameraState(zoom)
    }

    fun setRouteDestination(lat: Double, lon: Double) {
        destinationMarker.position = GeoPoint(lat, lon)
        // The contains check stops a repeat call from adding the same marker twice, so one remove
        // in clearRouteDestination clears it fully.
        if (!map.overlays.contains(destinationMarker)) map.overlays.add(destinationMarker)
        map.invalidate()
    }

    fun clearRouteDestination() {
        map.overlays.remove(destinationMarker)
        map.invalidate()
    }

    fun fitRouteBounds() {
        // With no destination marker on the map there is nothing to frame, so the camera stays
        // put.
        if (!map.overlays.contains(destinationMarker)) return
        val center = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
        val box = BoundingBox.fromGeoPoints(listOf(center, destinationMarker.position))
        // The box spans the current centre and the destination, and increaseByScale(1.4f) widens
        // it so both points sit inside the edges. The false argument turns off animation.
        map.zoomToBoundingBox(box.increaseByScale(1.4f), false)
    }

    fun destroy() {
        map.removeMapListener(mapListener)
        map.overlays.remove(destinationMarker)
        map.onDetach()
    }
}
