/*
 * Wraps the single osmdroid Marker that forms a route-change map picker's state.
 */
package cz.valbetia.app

import org.osmdroid.views.overlay.Marker

internal object DriverRouteChangeMapPickerOverlay {
    data class PickerState(
        val marker: Marker,
    )
}
