/*
 * Bundles an osmdroid route line with its start and end markers for a preview map.
 */
package cz.valbetia.app

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

data class RoutePreviewMapState(
    val line: Polyline,
    val fromMarker: Marker,
    val toMarker: Marker,
)
