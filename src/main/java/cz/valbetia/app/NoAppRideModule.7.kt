package cz.valbetia.app

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView

private fun routePreviewMapUpdate(
    mapView: MapView,
    darkTheme: Boolean,
    mapBgColor: Int,
    routePoints: List<Pair<Double, Double>>,
    from: Pair<Double, Double>,
    destination: Pair<Double, Double>?,
) {
    // Filter and background are applied before the tag check, so they follow the theme even when
    // no route state is attached.
    applyWebLikeDarkMapFilter(mapView, darkTheme)
    mapView.setBackgroundColor(mapBgColor)
    // Without a RoutePreviewMapState in the tag, the line, markers and camera are left as they
    // are.
    val state = mapView.tag as? RoutePreviewMapState ?: return
    // Fallback order: the full route, then a straight segment from start to destination, then the
    // start point alone.
    val points = if (routePoints.isNotEmpty()) {
        routePoints
    } else if (destination != null) {
        listOf(from, destination)
    } else {
        listOf(from)
    }
    state.line.setPoints(points.map { GeoPoint(it.first, it.second) })
    state.fromMarker.position = GeoPoint(from.first, from.second)
    state.fromMarker.alpha = 1f
    if (destination != null) {
        state.toMarker.position = GeoPoint(destination.first, destination.second)
        state.toMarker.alpha = 1f
    } else {
        // The destination marker stays on the map but is hidden when there is no destination.
        state.toMarker.alpha = 0f
    }
    // Centres on the midpoint of the bounding box, e.g. latitudes 50.0 and 50.1 give 50.05. Zoom
    // stays 15 whatever the span.
    if (points.size >= 2) {
        val minLat = points.minOf { it.first }
        val maxLat = points.maxOf { it.first }
        val minLon = points.minOf { it.second }
        val maxLon = points.maxOf { it.second }
        val center = GeoPoint((minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0)
        mapView.controller.setCenter(center)
        mapView.controller.setZoom(15.0)
    } else {
        mapView.controller.setCenter(GeoPoint(from.first, from.second))
        mapView.controller.setZoom(16.0)
    }
    mapView.invalidate()
}

@Composable
private fun NoAppInlineMapPicker(
    modifier: Modifier = Modifier,
    initialLat: Double,
    initialLon: Double,
    selectedPoint: Pair<Double, Double>?,
    onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
) {
    val context = LocalContext.current
    val darkTheme = isSystemInDarkTheme()
    val mapBgColor = if (darkTheme) Color.rgb(20, 22, 30) else Color.rgb(235, 239, 244)
    val scope = rememberCoroutineScope()
    // Tile source whose URLs carry the z/x/y tile path plus fixed query parameters
    val tileSource = remember {
        object : OnlineTileSourceBase(
            "ValbetiaMapyInlinePicker",
            3,
            20,
            256,
            "",
            arrayOf("https://maps.example/api/mapy/tiles/basic/256/"),
        ) {
            override fun getTileURLString(pMapTileIndex: Long): String {
                // Zoom, x and y are unpacked from the packed tile index.
                val z = MapTileIndex.getZoom(pMapTileIndex)
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                return "https://maps.example/api/mapy/tiles/basic/256/$z/$x/$y?lang=cs&source=android-native&feature=destination-inline&page=e-main&v=1"
            }
        }
    }

    Box(modifier = modifier.clipToBounds().background(MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.TopStart) {
        // The factory builds the map once, and update reapplies theme and selection on each
        // recomposition.
        AndroidView(
            factory = { ctx ->
                inlineMapPickerFactory(
                    context,
                    tileSource,
                    mapBgColor,
                    darkTheme,
                    initialLat,
                    initialLon,
                    selectedPoint,
                    onMapPointChanged,
                    scope,
                    ctx,
                )
            },
            modifier = Modifier.fillMaxSize(),
            update = { mapView -> inlineMapPickerUpdate(darkTheme, mapBgColor, selectedPoint, mapView) },
        )
    }
}
