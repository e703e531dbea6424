package cz.valbetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.zIndex
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.Locale

/**
 * Navigation pattern for this overlay; the driver id and coordinates travel as query arguments
 * filled into these placeholders.
 */
val NO_APP_RIDE_ROUTE = "${MapOverlayRoutes.NO_APP_RIDE}?driverId={driverId}&driverLat={driverLat}&driverLon={driverLon}"

@Composable
fun NoAppRideOverlay(
    driverId: String,
    currentLat: Double,
    currentLon: Double,
    onBack: () -> Unit,
    onCreated: (String?) -> Unit,
) {
    // What the field shows. It is sent for the price quote, while the ride itself is created from
    // resolvedDestination.
    val destinationText = remember { mutableStateOf("Ukázková 12, Praha") }
    // Destination confirmed by a suggestion pick or a map tap. Typing blanks it, and "Vyrazit"
    // refuses to start while it is blank.
    val resolvedDestination = remember { mutableStateOf("Ukázková 12, Praha") }
    val passengerFullName = remember { mutableStateOf("") }
    // While this is non-null, the suggestion lookup is skipped, so labels written by map taps do
    // not trigger address searches.
    val mapSelectedPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val mapSelectedLabel = remember { mutableStateOf<String?>(null) }
    val choosingPayment = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val suggestionsLoading = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf<List<AddressSuggestionApi>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val routePoints = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    val distanceKm = remember { mutableStateOf<Double?>(null) }
    val estimatedPriceCzk = remember { mutableStateOf<Int?>(null) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on text and map point, so every keystroke cancels the running lookup and starts a new
    // one.
    LaunchedEffect(destinationText.value, mapSelectedPoint.value) {
        val query = destinationText.value.trim()
        // Queries shorter than 3 characters, or a point already chosen on the map, clear the list
        // instead of searching.
        if (query.length < 3 || mapSelectedPoint.value != null) {
            suggestionsLoading.value = false
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        // Debounce: the request only goes out after 450 ms without further edits, because a new
        // key cancels this delay.
        delay(450)
        suggestionsLoading.value = true
        runCatching {
            DriverApiClient.service.suggestAddresses(query, limit = 6)
        }.onSuccess {
            suggestions.value = it.items
            // An empty result keeps any existing error. Only real suggestions clear it.
            if (it.items.isNotEmpty()) {
                error.value = null
            }
        }.onFailure {
            // A failed lookup is silent. It just leaves no suggestions.
            suggestions.value = emptyList()
        }
        suggestionsLoading.value = false
    }

    // On success this flips choosingPayment, which swaps the form for the route preview and starts
    // the route effect below.
    fun computeRoute(destinationForQuote: String) {
        busy.value = true
        scope.launch {
            runCatching {
                DriverApiClient.service.quoteNoApp(
                    NoAppRideCreateRequest(
                        driver_id = driverId,
                        current_lat = currentLat,
                        current_lon = currentLon,
                        destination_text = destinationForQuote,
                    )
                )
            }
                .onSuccess {
                    distanceKm.value = it.distance_km
                    estimatedPriceCzk.value = it.estimated_price_czk
                    error.value = null
                    choosingPayment.value = true
                }
                .onFailure { e ->
                    val bodyText = (e as? HttpException)
                        ?.response()
                        ?.errorBody()
                        ?.string()
                        .orEmpty()
                    // A non-blank server error body is shown to the user as is. Otherwise a
                    // generic message is used.
                    error.value = bodyText.ifBlank { "Nepodařilo se spočítat cenu jízdy." }
                }
            busy.value = false
        }
    }

    // Runs each time choosingPayment changes, but does work only when it becomes true.
    LaunchedEffect(choosingPayment.value) {
        if (!choosingPayment.value) return@LaunchedEffect
        // A null result means no route geometry. The preview then shows no line, but the addresses
        // are still recorded.
        val points = DriverApiClient.fetchRoutePoints(
            startLat = currentLat,
            startLon = currentLon,
            destination = resolvedDestination.value,
        ) ?: run {
            // Only this fallback path marks the screen busy while it reverse-geocodes the start
            // point.
            busy.value = true
            runCatching {
                DriverApiClient.service.reverseGeocode(currentLat, currentLon)
            }.onSuccess { reverse ->
                val fromLabel = reverse.label?.trim()?.takeIf { it.isNotEmpty() } ?: reverse.display_name.trim()
                val toLabel = resolvedDestination.value.trim()
                // Favorites are recorded only when both ends have a non-empty label. A failed
                // reverse geocode records nothing.
                if (fromLabel.isNotEmpty() && toLabel.isNotEmpty()) {
                    DriverApiClient.recordFavoriteAddress(fromLabel)
                    DriverApiClient.recordFavoriteAddress(toLabel)
                }
            }
            busy.value = false
            routePoints.value = emptyList()
            return@LaunchedEffect
        }
        routePoints.value = points
        runCatching {
            DriverApiClient.service.reverseGeocode(currentLat, currentLon)
        }.onSuccess { reverse ->
            val fromLabel = reverse.label?.trim()?.takeIf { it.isNotEmpty() } ?: reverse.display_name.trim()
            val toLabel = resolvedDestination.value.trim()
            if (fromLabel.isNotEmpty() && toLabel.isNotEmpty()) {
                DriverApiClient.recordFavoriteAddress(fromLabel)
                DriverApiClient.recordFavoriteAddress(toLabel)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Zákazník bez aplikace",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )

        // Before a quote, show the input form. After a quote, show only the route preview.
        if (!choosingPayment.value) {
            OutlinedTextField(
                value = passengerFullName.value,
                onValueChange = { passengerFullName.value = it },
                label = { Text("Jméno zákazníka") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            NoAppDestinationInput(
                text = destinationText.value,
                busy = busy.value,
                loading = suggestionsLoading.value,
                suggestions = suggestions.value,
                modifier = Modifier.zIndex(3f),
                onTextChange = {
                    destinationText.value = it
                    resolvedDestination.value = ""
                    mapSelectedPoint.value = null
                    mapSelectedLabel.value = null
                    routePoints.value = emptyList()
                    distanceKm.value = null
                    estimatedPriceCzk.value = null
                    choosingPayment.value = false
                },
                onSuggestionPick = { s ->
                    destinationText.value = s.display_name
                    resolvedDestination.value = s.display_name
                    mapSelectedPoint.value = null
                    mapSelectedLabel.value = null
                    suggestions.value = emptyList()
                    error.value = null
                    routePoints.value = emptyList()
                    distanceKm.value = null
                    estimatedPriceCzk.value = null
                    choosingPayment.value = false
                },
            )

            // onPick fires twice per tap: first with the raw coordinates, then again with a
            // reverse-geocoded label if the lookup succeeds.
            NoAppInlineMapPicker(
                modifier = Modifier.fillMaxWidth().zIndex(0f).weight(1f),
                lat = currentLat,
                lon = currentLon,
                selected = mapSelectedPoint.value,
                onPick = { label, point ->
                    mapSelectedPoint.value = point
                    mapSelectedLabel.value = label
                    destinationText.value = label
                    resolvedDestination.value = label
                    suggestions.value = emptyList()
                    error.value = null
                    routePoints.value = emptyList()
                    distanceKm.value = null
                    estimatedPriceCzk.value = null
                    choosingPayment.value = false
                },
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                NoAppRoutePreviewMap(
                    modifier = Modifier.fillMaxSize(),
                    current = Pair(currentLat, currentLon),
                    destination = resolvedDestination.value,
                    routePoints = routePoints.value,
                )
            }
        }

        // Shown when either value is known. A missing one prints "-".
        if (distanceKm.value != null || estimatedPriceCzk.value != null) {
            // Locale.US forces a dot separator, e.g. 3.456 becomes "3.46 km" whatever the device
            // locale.
            val distText = distanceKm.value?.let { String.format(Locale.US, "%.2f km", it) } ?: "-"
            val priceText = estimatedPriceCzk.value?.let { "$it Kč" } ?: "-"
            Text(
                text = "Vzdálenost: $distText\nCena: $priceText",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }

        if (!error.value.isNullOrBlank()) {
            Text(
                text = error.value.orEmpty(),
                color = MaterialTheme.colorScheme.error,
            )
        }

        if (!choosingPayment.value) {
            FlatButton(
                text = "Spočítat trasu a cenu",
                onClick = {
                    error.value = null
                    if (destinationText.value.trim().isEmpty() || passengerFullName.value.trim().isEmpty()) {
                        error.value = "Vyplňte jméno zákazníka a cíl jízdy."
                        return@FlatButton
                    }
                    computeRoute(destinationText.value.trim())
                },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            FlatButton(
                text = "Vyrazit",
                onClick = {
                    error.value = null
                    if (resolvedDestination.value.isBlank()) {
                        error.value = "Nejdřív si vyberte cíl z nabídky adres."
                        return@FlatButton
                    }
                    busy.value = true
                    scope.launch {
                        runCatching {
                            DriverApiClient.service.createRideNoApp(
                                NoAppRideCreateRequest(
                                    driver_id = driverId,
                                    current_lat = currentLat,
                                    current_lon = currentLon,
                                    destination_text = resolvedDestination.value,
                                    full_name = passengerFullName.value.trim(),
                                    expected_price_czk = estimatedPriceCzk.value?.toDouble(),
                                )
                            )
                        }
                            .onSuccess {
                                // ride_id may be null. The caller receives it unchanged.
                                onCreated(it.ride_id)
                            }
                            .onFailure { e ->
                                val bodyText = (e as? HttpException)
                                    ?.response()
                                    ?.errorBody()
                                    ?.string()
                                    .orEmpty()
                                error.value = bodyText.ifBlank { "Nepodařilo se založit jízdu. Zkuste to znovu." }
                            }
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        FlatButton(
            text = "Zpět",
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun NoAppDestinationInput(
    text: String,
    busy: Boolean,
    loading: Boolean,
    suggestions: List<AddressSuggestionApi>,
    modifier: Modifier = Modifier,
    onTextChange: (String) -> Unit,
    onSuggestionPick: (AddressSuggestionApi) -> Unit,
) {
    // The text field, the trailing icon and the dropdown share one Box, so the dropdown overlays
    // content below instead of pushing it down.
    Box(modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Cíl jízdy") },
            placeholder = { Text("Zadejte ulici nebo vyberte na mapě", color = MaterialTheme.colorScheme.outline) },
            enabled = !busy,
            singleLine = true,
        )
        val showClear = text.isNotEmpty()
        val showSearchHint = text.isEmpty()
        if (showClear || showSearchHint) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The loading mark takes precedence, so the clear button cannot be tapped during a
                // lookup.
                when {
                    loading -> Text("…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                    showClear -> Text(
                        "×",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !busy) {
                                // Clearing goes through onTextChange, which also resets the chosen
                                // point, the quote and the route.
                                onTextChange("")
                            }
                            .padding(8.dp),
                    )
                    else -> Icon(
                        imageVector = Icons.Outlined.Search,
                        contentDescription = "Hledat adresu",
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }

        // The list is hidden while a lookup is in flight, so stale results never show next to a
        // new query.
        if (!loading && suggestions.isNotEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 56.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shape = RoundedCornerShape(10.dp),
                tonalElevation = 2.dp,
            ) {
                Column {
                    suggestions.forEach { s ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSuggestionPick(s) }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                        ) {
                            Text(s.display_name, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NoAppInlineMapPicker(
    modifier: Modifier,
    lat: Double,
    lon: Double,
    selected: Pair<Double, Double>?,
    onPick: (String, Pair<Double, Double>) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine exists only after the map reports ready. Until then every engine call here is a
    // no-op through the null checks.
    val engine = remember {
        mutableStateOf<NavigationEngine?>(null)
    }
    // Runs once for the picker's lifetime. Leaving composition destroys the engine and drops the
    // reference.
    DisposableEffect(Unit) {
        onDispose {
            engine.value?.destroy()
            engine.value = null
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            MapView(context).apply {
                setTilePack(TilePack.Streets)
                satelliteOverlay.value = false
                setOnMapReadyListener { map ->
                    engine.value = NavigationEngine(context, map, { DriverApiClient.cacheBase }).also {
                        it.setSatelliteOverlay(false)
                        it.centerOn(lat, lon, zoom = 14.5)
                        // Uses the selection as it was when the map became ready. Later changes
                        // arrive through update.
                        selected?.let { p ->
                            it.setRouteDestination(p.first, p.second)
                            it.fitRouteBounds()
                        }
                    }
                }
                onMapTapListener = { mapPoint ->
                    engine.value?.setRouteDestination(mapPoint.latitude, mapPoint.longitude)
                    val coordinatesText = String.format(
                        Locale.US,
                        "%.6f, %.6f",
                        mapPoint.latitude,
                        mapPoint.longitude,
                    )
                    // Primary label mode: fill destination with visible coordinates immediately.
                    onPick(coordinatesText, Pair(mapPoint.latitude, mapPoint.longitude))

                    scope.launch {
                        // If reverse geocoding fails, the coordinate text from the first onPick
                        // stays as the destination.
                        runCatching {
                            DriverApiClient.service.reverseGeocode(mapPoint.latitude, mapPoint.longitude)
                        }.onSuccess {
                            // Label, then display_name, then the coordinates: the first non-blank
                            // one wins.
                            val label = it.label?.trim()?.takeIf { s -> s.isNotEmpty() }
                                ?: it.display_name.trim().takeIf { s -> s.isNotEmpty() }
                                ?: coordinatesText
                            onPick(label, Pair(mapPoint.latitude, mapPoint.longitude))
                        }
                    }
                }
            }
        },
        update = {
            engine.value?.centerOn(lat, lon, zoom = engine.value?.cameraState?.value?.zoom ?: 14.5)
            if (selected != null) {
                engine.value?.setRouteDestination(selected.first, selected.second)
            } else {
                // A null selection, e.g. after typing or picking a suggestion, removes the
                // destination marker.
                engine.value?.clearRouteDestination()
            }
        },
    )
}
