/*
 * Lets the user pick a point by tapping the osmdroid map. The tap is projected to latitude and
 * longitude, the shared marker is moved there and made fully opaque, and onPointChanged gets a
 * coordinate label at once. A coroutine in the given scope then asks for a reverse-geocoded label
 * and reports it through the same callback.
 */
package cz.valbetia.app

import android.view.MotionEvent
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

internal class DriverRouteChangeMapPickerTapOverlay(
    private val marker: Marker,
    private val onPointChanged: (String, Pair<Double, Double>) -> Unit,
    private val scope: CoroutineScope,
) : Overlay() {
    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        val ev = e ?: return false
        return handleTap(mapView, ev.x.toInt(), ev.y.toInt())
    }

    private fun handleTap(mapView: MapView?, tapX: Int, tapY: Int): Boolean {
        val map = mapView ?: return false
        // If there is no map or no projected point, false leaves the tap unhandled.
        val geo = map.projection.fromPixels(tapX, tapY) ?: return false
        val point = geo.latitude to geo.longitude
        // Five decimals with Locale.US, so the separator is always a dot, e.g. 50.088041 becomes
        // 50.08804.
        val fallbackLabel = "Vybraný bod (${"%.5f".format(Locale.US, point.first)}, ${"%.5f".format(Locale.US, point.second)})"
        marker.position = GeoPoint(point.first, point.second)
        marker.alpha = 1f
        map.invalidate()
        // The callback fires twice per tap: now with coordinates, then after the lookup unless a
        // newer tap has moved the marker on.
        onPointChanged(fallbackLabel, point)
        // Replace the coordinate label with a reverse-geocoded one when available
        scope.launch {
            // A failed lookup counts as null, so the coordinate label is sent again.
            val geocoded = runCatching {
                fetchReverseGeocodeLabel(point.first, point.second)
            }.getOrNull()
            if (marker.position == GeoPoint(point.first, point.second)) onPointChanged(geocoded ?: fallbackLabel, point)
        }
        // True marks the tap as consumed.
        return true
    }
}
