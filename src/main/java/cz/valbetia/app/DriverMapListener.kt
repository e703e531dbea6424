/*
 * Turns osmdroid scroll and zoom callbacks into a user-map-move notification or a zoom report,
 * using the MapViewState in the map view's tag. A scroll counts as a user gesture only while a
 * touch is in progress, has moved far enough, and any programmatic camera window has passed. A
 * zoom also counts when two or more pointers are down. Both callbacks return false, so the event
 * is not consumed.
 */
package cz.valbetia.app

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class DriverMapListener internal constructor(
    private val mapView: MapView,
    private val onUserMapMove: () -> Unit,
    private val onZoomChanged: (Double) -> Unit,
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        val state = mapView.tag as? MapViewState ?: return false
        if (state.touchInProgress && state.touchMovedEnough && System.currentTimeMillis() >= state.programmaticCameraUntilMs) {
            registerUserGesture(state)
            // Resetting the window to zero lets later events in the same gesture pass the time
            // check at once.
            state.programmaticCameraUntilMs = 0L
            onUserMapMove()
        }
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        val state = mapView.tag as? MapViewState
        val z = event?.zoomLevel ?: mapView.zoomLevelDouble
        if (
            state != null &&
            state.touchInProgress &&
            (state.pointerCount >= 2 || state.touchMovedEnough) &&
            System.currentTimeMillis() >= state.programmaticCameraUntilMs
        ) {
            registerUserGesture(state)
            state.programmaticCameraUntilMs = 0L
            onUserMapMove()
        } else if (state != null) {
            reportZoomIfNeeded(onZoomChanged, state, z, true)
        } else {
            onZoomChanged(z)
        }
        return false
    }
}
