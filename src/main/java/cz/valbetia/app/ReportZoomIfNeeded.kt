package cz.valbetia.app

import kotlin.math.abs

/**
 * Hands the map's zoom to onZoomChanged and remembers it in state. With onlyOnChange a zoom within
 * 0.01 of the last reported one is not reported again.
 */
internal fun reportZoomIfNeeded(
    onZoomChanged: (Double) -> Unit,
    state: MapViewState,
    zoom: Double,
    onlyOnChange: Boolean,
) {
    if (onlyOnChange && abs(zoom - state.lastReportedZoom) < 0.01) return
    state.lastReportedZoom = zoom
    state.lastReportedZoomAtMs = System.currentTimeMillis()
    onZoomChanged(zoom)
}
