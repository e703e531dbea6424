/*
 * Holds the osmdroid marker that the inline point picker map uses.
 */
package cz.valbetia.app

import org.osmdroid.views.overlay.Marker

data class InlinePickerMapState(
    val marker: Marker,
)
