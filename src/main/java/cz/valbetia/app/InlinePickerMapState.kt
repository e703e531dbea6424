package cz.valbetia.app

import org.osmdroid.views.overlay.Marker

/**
 * Holds the picker marker as one value alongside the map.
 */
private data class InlinePickerMapState(
    val marker: Marker
)
