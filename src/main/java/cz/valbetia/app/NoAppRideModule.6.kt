package cz.valbetia.app

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import java.util.Locale

private fun onPassengerNameChanged(
    passengerFullName: MutableState<String>,
    name: String,
) {
    // Only the name state changes, so an existing route preview stays valid.
    passengerFullName.value = name
}

private fun onDestinationTextChanged(
    destinationText: MutableState<String>,
    resolvedDestination: MutableState<Pair<Double, Double>?>,
    mapSelectedPoint: MutableState<Pair<Double, Double>?>,
    mapSelectedLabel: MutableState<String>,
    routePoints: MutableState<List<Pair<Double, Double>>>,
    estimatedPriceCzk: MutableState<Double?>,
    distanceKm: MutableState<Double?>,
    choosingPayment: MutableState<Boolean>,
    text: String,
) {
    // Editing the text drops the resolved point, the map selection and the preview, so a stale
    // coordinate, route or price can never go with new text.
    destinationText.value = text
    resolvedDestination.value = null
    mapSelectedPoint.value = null
    mapSelectedLabel.value = ""
    resetPreview(
        routePoints = routePoints,
        estimatedPriceCzk = estimatedPriceCzk,
        distanceKm = distanceKm,
        choosingPayment = choosingPayment,
    )
}

private fun onSuggestionSelected(
    busy: MutableState<Boolean>,
    destinationText: MutableState<String>,
    resolvedDestination: MutableState<Pair<Double, Double>?>,
    mapSelectedPoint: MutableState<Pair<Double, Double>?>,
    mapSelectedLabel: MutableState<String>,
    suggestions: MutableState<List<AddressSuggestionApi>>,
    error: MutableState<String?>,
    routePoints: MutableState<List<Pair<Double, Double>>>,
    estimatedPriceCzk: MutableState<Double?>,
    distanceKm: MutableState<Double?>,
    choosingPayment: MutableState<Boolean>,
    suggestion: AddressSuggestionApi,
) {
    // While a calculation or request is running, picks are ignored so its result cannot be paired
    // with a different destination.
    if (busy.value) return
    destinationText.value = suggestion.label
    resolvedDestination.value = suggestion.position
    // The map selection takes the same label as the text, so a later calculate reuses this
    // position instead of geocoding.
    mapSelectedPoint.value = suggestion.position
    mapSelectedLabel.value = suggestion.label
    suggestions.value = emptyList()
    error.value = null
    resetPreview(
        routePoints = routePoints,
        estimatedPriceCzk = estimatedPriceCzk,
        distanceKm = distanceKm,
        choosingPayment = choosingPayment,
    )
}

private fun onMapPointSelected(
    mapSelectedLabel: MutableState<String>,
    mapSelectedPoint: MutableState<Pair<Double, Double>?>,
    destinationText: MutableState<String>,
    resolvedDestination: MutableState<Pair<Double, Double>?>,
    suggestions: MutableState<List<AddressSuggestionApi>>,
    error: MutableState<String?>,
    routePoints: MutableState<List<Pair<Double, Double>>>,
    estimatedPriceCzk: MutableState<Double?>,
    distanceKm: MutableState<Double?>,
    choosingPayment: MutableState<Boolean>,
    label: String,
    point: Pair<Double, Double>,
) {
    mapSelectedLabel.value = label
    mapSelectedPoint.value = point
    // Without a label the destination shows the picked coordinates
    val sentence = label.ifBlank {
        // Locale.US keeps a dot as the decimal separator, e.g. "Vybraný bod (50.08804, 14.42076)".
        val latText = String.format(Locale.US, "%.5f", point.first)
        val lonText = String.format(Locale.US, "%.5f", point.second)
        "Vybraný bod ($latText, $lonText)"
    }
    destinationText.value = sentence
    resolvedDestination.value = point
    suggestions.value = emptyList()
    error.value = null
    resetPreview(
        routePoints = routePoints,
        estimatedPriceCzk = estimatedPriceCzk,
        distanceKm = distanceKm,
        choosingPayment = choosingPayment,
    )
}

private fun onCalculateClicked(
    driverId: String,
    currentLat: Double,
    currentLon: Double,
    scope: CoroutineScope,
    context: Context,
    error: MutableState<String?>,
    destinationText: MutableState<String>,
    passengerFullName: MutableState<String>,
    busy: MutableState<Boolean>,
    mapSelectedPoint: MutableState<Pair<Double, Double>?>,
    mapSelectedLabel: MutableState<String>,
    resolvedDestination: MutableState<Pair<Double, Double>?>,
    routePoints: MutableState<List<Pair<Double, Double>>>,
    distanceKm: MutableState<Double?>,
    estimatedPriceCzk: MutableState<Double?>,
    choosingPayment: MutableState<Boolean>,
) {
    debugLog(context, "calculate clicked")
    // Checks stop at the first failure, so only one error message shows at a time.
    if (driverId.isBlank()) {
        error.value = "Chybí přihlášený řidič."
        debugLog(context, "fail: missing driverId")
        return
    }
    // NaN or infinite coordinates count as having no position.
    if (!currentLat.isFinite() || !currentLon.isFinite()) {
        error.value = "Chybí aktuální poloha řidiče."
        debugLog(context, "fail: invalid current position lat=$currentLat lon=$currentLon")
        return
    }
    if (destinationText.value.trim().isBlank()) {
        error.value = "Cílová destinace je povinná."
        debugLog(context, "fail: destination empty")
        return
    }
    if (passengerFullName.value.trim().isBlank()) {
        error.value = "Jméno a příjmení cestujícího je povinné."
        debugLog(context, "fail: full name empty")
        return
    }
    // busy stays true until the coroutine finishes, and new suggestion picks are ignored until
    // then.
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            val destinationQuery = destinationText.value.trim()
            val preferred = mapSelectedPoint.value
            val preferredLabel = mapSelectedLabel.value
            val geocoded = when {
                // A point picked on the map or from a suggestion is reused only while the trimmed
                // text still equals its label; any edit to the text forces a fresh geocode.
                preferred != null && preferredLabel == destinationQuery -> AddressSuggestionApi(preferredLabel, preferred)
                else -> ApiClient.service().geocodeAddress(query = destinationQuery).let { res ->
                    AddressSuggestionApi(
                        label = res.label,
                        position = res.position.first to res.position.second,
                    )
                }
            }
            // take(60) keeps long labels out of the log.
            debugLog(context, "geocode ok label='${geocoded.label.take(60)}'")
            val route = ApiClient.service().getTaxiRoute(
                fromLat = currentLat,
                fromLon = currentLon,
                toLat = geocoded.position.first,
                toLon = geocoded.position.second,
            )
            debugLog(context, "route ok distance=${route.distanceKm} price=${route.totalPriceCzk}")
            geocoded to route
        }.onSuccess { (geocoded, route) ->
            resolvedDestination.value = geocoded.position
            // The text and map selection are set to the geocoded label, so a repeated calculate
            // with unchanged text skips geocoding.
            destinationText.value = geocoded.label
            mapSelectedPoint.value = geocoded.position
            mapSelectedLabel.value = geocoded.label
            routePoints.value = route.geometry
            distanceKm.value = route.distanceKm
            estimatedPriceCzk.value = route.totalPriceCzk
            // Payment choice opens only after the route, distance and price are all set.
            choosingPayment.value = true
        }.onFailure { err ->
            error.value = err.toNoAppRideError()
            debugLog(context, "fail: ${err.message ?: err.javaClass.simpleName}")
        }
        // This runs after either outcome, so busy is always cleared once the coroutine completes
        // normally.
        busy.value = false
    }
}

private fun onRequestRide(
    scope: CoroutineScope,
    passengerFullName: MutableState<String>,
    error: MutableState<String?>,
    resolvedDestination: MutableState<Pair<Double, Double>?>,
    busy: MutableState<Boolean>,
    driverId: String,
    currentLat: Double,
    currentLon: Double,
    destinationText: MutableState<String>,
    estimatedPriceCzk: MutableState<Double?>,
    onCreated: (TaxiContinueResponseApi) -> Unit,
) {
    // The name is checked again here because it may have been cleared after the preview was
    // calculated.
    val fullName = passengerFullName.value.trim()
    if (fullName.isBlank()) {
        error.value = "Jméno a příjmení cestujícího je povinné."
        return
    }
    // Leading and trailing whitespace is already trimmed, so the first part is never empty. "Jan
    // Novák" gives "Jan" and "Novák", "Anna Marie Nováková" gives "Anna" and "Marie Nováková", and
    // a single word gives an empty last name.
    val (firstName, lastName) = fullName.split("\\s+".toRegex())
        .let { parts -> (parts.firstOrNull().orEmpty()) to parts.drop(1).joinToString(" ").trim() }
    // The request needs a coordinate, so typed text that was never resolved is not enough.
    val dest = resolvedDestination.value ?: run {
        error.value = "Chybí cílová destinace."
        return
    }
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            ApiClient.service().startNoAppRide(
                driverId = driverId,
                fromLat = currentLat.toDouble(),
                fromLon = currentLon.toDouble(),
                toLat = dest.first,
                toLon = dest.second,
                passengerFirstName = firstName,
                passengerLastName = lastName,
                destinationLabel = destinationText.value,
                estimatedPriceCzk = estimatedPriceCzk.value,
            )
        }.onSuccess { created ->
            onCreated(created)
        }.onFailure { err ->
            error.value = err.toNoAppRideError()
        }
        busy.value = false
    }
}

/**
 * Only the route preview map is shown here, with the driver's position in green and the
 * destination in red.
 */
@Composable
private fun NoAppRoutePreviewMap(
    modifier: Modifier = Modifier,
    from: Pair<Double, Double>,
    destination: Pair<Double, Double>,
    routePoints: List<Pair<Double, Double>>,
) {
    val context = LocalContext.current
    val isDarkTheme = isSystemInDarkTheme()
    // This colour fills the map area wherever tiles are not drawn yet.
    val backgroundColor = if (isDarkTheme) AndroidColor.rgb(20, 22, 30) else AndroidColor.rgb(235, 239, 244)
    // remember keeps one tile source instance across recompositions.
    val previewTileSource = remember {
        object : OnlineTileSourceBase(
            "ExampleNoAppPreview",
            3,
            20,
            256,
            "",
            arrayOf("https://tiles.example/api/mapy/tiles/basic/256/"),
        ) {
            /**
             * Each tile URL is built from the zoom, x and y packed into the tile index.
             */
            override fun getTileURLString(pMapTileIndex: Long): String {
                val z = MapTileIndex.getZoom(pMapTileIndex)
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                return "https://tiles.example/api/mapy/tiles/basic/256/$z/$x/$y?lang=cs&source=android-native&feature=noapp-route-preview&page=e-main&v=1"
            }
        }
    }

    // factory runs once per view, and update runs on every recomposition with the current points
    // and theme.
    AndroidView(
        modifier = modifier,
        factory = {
            Configuration.getInstance().userAgentValue = context.packageName
            val mapView = MapView(context)
            mapView.setMultiTouchControls(true)
            mapView.setBuiltInZoomControls(false)
            mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            mapView.setTilesScaledToDpi(true)
            mapView.setTileSource(previewTileSource)
            mapView.setMinZoomLevel(3.0)
            mapView.setMaxZoomLevel(19.9)
            mapView.setBackgroundColor(backgroundColor)
            applyWebLikeDarkMapFilter(mapView, isDarkTheme)
            mapView.controller.setZoom(15.5)
            mapView.controller.setCenter(GeoPoint(from.first, from.second))
            val line = Polyline().apply {
                // The line starts empty and gets its points in update.
                outlinePaint.color = AndroidColor.parseColor("#60A5FA")
                outlinePaint.strokeWidth = 6f
            }
            val fromMarker = Marker(mapView).apply {
                // Centre anchoring puts the middle of the circle icon on the coordinate.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = circleMarkerIcon(context, AndroidColor.parseColor("#22C55E"), 16)
            }
            val destinationMarker = Marker(mapView).apply {
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = circleMarkerIcon(context, AndroidColor.parseColor("#EF4444"), 16)
            }
            mapView.overlays.add(line)
            mapView.overlays.add(fromMarker)
            mapView.overlays.add(destinationMarker)
            mapView.tag = RoutePreviewMapState(line, fromMarker, destinationMarker)
            mapView
        },
        update = { mapView ->
            updateRoutePreviewMap(
                isDarkTheme,
                backgroundColor,
                routePoints,
                destination,
                from,
                mapView,
            )
        },
    )
}

// Overlays of the preview map, kept in the MapView tag
private class RoutePreviewMapState(
    val polyline: Polyline,
    val fromMarker: Marker,
    val destinationMarker: Marker,
)
