/*
 * Turns taps on the map into a chosen point. Tap-ups and confirmed single taps both go through one
 * handler, which converts screen pixels to latitude and longitude, moves the shared marker there
 * and reports a coordinate label at once. A coroutine on the given scope then asks for a
 * reverse-geocoded label and reports that too.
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

/**
 * Jednoduchý picker bodu v mapě:
 * tap kdekoliv -> posune marker a vrátí label + lat/lon.
 */
class NoAppInlineMapPickerOverlay(
    private val marker: Marker,
    private val onMapPointChanged: (label: String, point: Pair<Double, Double>) -> Unit,
    private val scope: CoroutineScope,
) : Overlay() {
    private fun handleTap(mapView: MapView?, eventX: Int, eventY: Int): Boolean {
        mapView ?: return false
        // If the projection returns no point, the handler returns false and the tap is left for
        // other handlers.
        val geo = mapView.projection.fromPixels(eventX, eventY) ?: return false
        val point = geo.latitude to geo.longitude
        // Locale.US keeps a dot as the decimal separator on any device, so 50.088041 becomes
        // 50.08804.
        val fallbackLabel = "Vybraný bod (${"%.5f".format(Locale.US, point.first)}, ${"%.5f".format(Locale.US, point.second)})"

        marker.position = GeoPoint(point.first, point.second)
        marker.alpha = 1f
        mapView.invalidate()
        onMapPointChanged(fallbackLabel, point)

        // Po doběhnutí reverse geocode nahradí label souřadnic adresou, nepřesunul-li už marker novější tap; při chybě zůstane fallback.
        scope.launch {
            val resolvedLabel = runCatching {
                fetchReverseGeocodeLabel(point.first, point.second)
            }.getOrNull() ?: fallbackLabel
            if (marker.position == GeoPoint(point.first, point.second)) onMapPointChanged(resolvedLabel, point)
        }
        // Returning true marks the tap as consumed.
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        val event = e ?: return false
        return handleTap(mapView, event.x.toInt(), event.y.toInt())
    }

    override fun onSingleTapUp(e: MotionEvent?, mapView: MapView?): Boolean {
        val event = e ?: return false
        return handleTap(mapView, event.x.toInt(), event.y.toInt())
    }
}
