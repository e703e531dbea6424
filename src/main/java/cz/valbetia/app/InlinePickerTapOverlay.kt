package cz.valbetia.app

import android.content.Context
import android.view.MotionEvent
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

internal class InlinePickerTapOverlay(
    private val marker: Marker,
    private val onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context
) : Overlay() {
    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        if (e == null || mapView == null) return false
        // Taps that cannot be projected to a point are not consumed.
        val geo = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) ?: return false
        val lat = geo.latitude
        val lng = geo.longitude
        // Locale.US keeps a dot decimal separator on every device, e.g. "50.08804, 14.42076".
        val fallbackLabel = "Vybraný bod (${"%.5f".format(Locale.US, lat)}, ${"%.5f".format(Locale.US, lng)})"
        marker.position = GeoPoint(lat, lng)
        marker.alpha = 1f
        mapView.invalidate()
        // Report the raw coordinates first, then replace them with the resolved address label.
        onMapPointChanged(fallbackLabel, lat to lng)
        scope.launch {
            // Any lookup failure keeps the coordinate label, so the callback fires twice per tap
            // unless a newer tap has moved the marker on.
            val resolvedLabel = runCatching { fetchPreferredAddressLabel(context, lat, lng) }.getOrNull()
            if (marker.position == GeoPoint(lat, lng)) onMapPointChanged(resolvedLabel ?: fallbackLabel, lat to lng)
        }
        // Returning true consumes the tap so other overlays do not handle it.
        return true
    }
}
