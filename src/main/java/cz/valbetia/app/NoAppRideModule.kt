/*
 * Builds the driver's screen for starting a ride for a customer who has no app. The driver enters
 * the passenger's name and a destination, picks that destination from address suggestions or by
 * tapping a map, gets a route with its distance and price, and then creates the ride. Top-level
 * suspend functions send requests through httpRequest to map and order endpoints and turn the JSON
 * replies into labels, coordinates, route previews and created-order data. Three NoAppRideOverlay
 * overloads keep the form in remembered MutableState values; the first hands them to
 * NoAppRideContent, whose top-level handlers rewrite that shared state, and typing a destination
 * clears both the resolved point and any quote. The preview map and the inline picker are osmdroid
 * views built once in AndroidView factories and refreshed in update blocks through state objects
 * kept in the view tag.
 */
package cz.valbetia.app

import android.content.Context
import android.graphics.Color as AndroidColor
import android.util.Log
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import retrofit2.HttpException
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Suspend helpers that call the map API for geocoding, address suggestions and reverse geocoding,
// and parse the replies.

suspend fun fetchGeocodeFirst(query: String): Pair<String, Pair<Double, Double>>? {
    // Trimmed so surrounding spaces are neither sent nor used as the fallback name; there is no
    // length check here, so an empty query is still sent.
    val q = query.trim()
    // URLEncoder form-encodes the text, so a space becomes '+' and non-ASCII letters become UTF-8
    // percent escapes before the text goes into the query string.
    val encoded = URLEncoder.encode(q, "UTF-8")
    val path = "/api/mapy/geocode?query=$encoded&limit=1&lang=cs"
    // The reply is read as a JSON envelope, and its ok flag, response object and items array are
    // checked in turn.
    val resp = httpRequest("GET", path)
    // A missing or false ok flag returns the same null as a query with no match; no exception
    // reaches the caller from this check.
    if (!resp.optBoolean("ok", false)) return null
    val env = resp.optJSONObject("response") ?: return null
    val items = env.optJSONArray("items") ?: return null
    // Only the first item is used, and limit=1 asks the server for just that one.
    val item = items.optJSONObject(0) ?: return null
    val name = item.optString("name").trim()
    val label = item.optString("label").trim()
    val location = item.optString("location").trim()
    val position = item.optJSONObject("position")
    // NaN stands for a missing position object or coordinate, and the finiteness check below
    // rejects it.
    val lon = position?.optDouble("lon", Double.NaN) ?: Double.NaN
    val lat = position?.optDouble("lat", Double.NaN) ?: Double.NaN
    // An item without usable coordinates gives null even when it carries a name, because the
    // caller needs a point and not just text.
    if (!lon.isFinite() || !lat.isFinite()) return null
    // The order of precedence is the ready label, then 'name, location', then either part alone,
    // then the query itself. For example, a blank label with name N and location L yields 'N, L'.
    val displayName = when {
        label.isNotBlank() -> label
        name.isNotBlank() && location.isNotBlank() -> "$name, $location"
        name.isNotBlank() -> name
        location.isNotBlank() -> location
        else -> q
    }
    // Latitude comes first in the returned pair, as in every other coordinate pair this screen
    // stores.
    return Pair(displayName, Pair(lat, lon))
}

/**
 * Declares the checked exception for Java callers. UTF-8 is a charset every Java platform must
 * support, so URLEncoder does not actually throw it here.
 */
@Throws(UnsupportedEncodingException::class)
suspend fun fetchAddressSuggestions(
    query: String,
    preferLat: Double? = null,
    preferLon: Double? = null,
): List<AddressSuggestionApi> {
    val q = query.trim()
    // A query shorter than three characters after trimming returns an empty list without a
    // request. Both overlays that look up suggestions use the same three-character threshold.
    if (q.length < 3) return emptyList()
    val encoded = URLEncoder.encode(q, "UTF-8")
    val params = mutableListOf(
        "query=$encoded",
        "limit=6",
        "type=${URLEncoder.encode("regional.address,regional.street,regional.municipality_part", "UTF-8")}",
        "locality=cz",
        "lang=cs"
    )
    // The proximity hint is added only when both coordinates are present and finite; otherwise the
    // request carries no position.
    if (preferLat != null && preferLon != null && preferLat.isFinite() && preferLon.isFinite()) {
        // The value is 'lon,lat', longitude first. For example, lat 50.1 and lon 14.4 give
        // '14.4,50.1' before encoding.
        val preferNear = URLEncoder.encode("$preferLon,$preferLat", "UTF-8")
        params.add("preferNear=$preferNear")
        params.add("preferNearPrecision=50000")
    }
    val path = "/api/mapy/suggest?" + params.joinToString("&")
    val resp = httpRequest("GET", path)
    if (!resp.optBoolean("ok", false)) return emptyList()
    val env = resp.optJSONObject("response") ?: return emptyList()
    val items: JSONArray = env.optJSONArray("items") ?: return emptyList()
    // An insertion-ordered set of lowercased labels. add returns false for a label already seen,
    // so when two entries differ only in case the first one is kept, and the server's order is
    // preserved.
    val seen = linkedSetOf<String>()
    val out = mutableListOf<AddressSuggestionApi>()
    for (i in 0 until items.length()) {
        // Entries that are not JSON objects are skipped.
        val item = items.optJSONObject(i) ?: continue
        val name = item.optString("name").trim()
        val label = item.optString("label").trim()
        val location = item.optString("location").trim()
        val position = item.optJSONObject("position")
        val lon = position?.optDouble("lon", Double.NaN) ?: Double.NaN
        val lat = position?.optDouble("lat", Double.NaN) ?: Double.NaN
        // Unlike the geocoder, 'name, location' takes priority over label here. An item with none
        // of the three fields is dropped by the continue in the else branch.
        val display = when {
            name.isNotBlank() && location.isNotBlank() -> "$name, $location"
            label.isNotBlank() -> label
            name.isNotBlank() -> name
            location.isNotBlank() -> location
            else -> continue
        }
        // Case-insensitive de-duplication of the displayed labels
        val norm = display.lowercase()
        if (!seen.add(norm)) continue
        out.add(
            AddressSuggestionApi(
                display,
                if (lat.isFinite() && lon.isFinite()) Pair(lat, lon) else null
            )
        )
    }
    return out
}

/**
 * Turns a point into one readable label. It returns null when the call fails, when there are no
 * items, or when the first item has no usable text.
 */
suspend fun fetchReverseGeocodeLabel(lat: Double, lon: Double): String? {
    val path = "/api/mapy/rgeocode?" + listOf(
        "lon=${URLEncoder.encode(lon.toString(), "UTF-8")}",
        "lat=${URLEncoder.encode(lat.toString(), "UTF-8")}",
        "lang=cs"
    ).joinToString("&")
    val resp = httpRequest("GET", path)
    if (!resp.optBoolean("ok", false)) return null
    val env = resp.optJSONObject("response") ?: return null
    val items = env.optJSONArray("items") ?: return null
    val item = items.optJSONObject(0) ?: return null
    val label = item.optString("label").trim()
    val name = item.optString("name").trim()
    val location = item.optString("location").trim()
    // 'name, location' comes first. A label is used only when it is not one of the generic words,
    // so a generic label falls through to name or location alone.
    return when {
        name.isNotBlank() && location.isNotBlank() -> "$name, $location"
        label.isNotBlank() && !label.isGenericAddressLabel() -> label
        name.isNotBlank() -> name
        location.isNotBlank() -> location
        else -> null
    }
}

/**
 * Matches, after trimming and lowercasing, exactly one of the three listed words. For example, '
 * Address ' matches and 'Address 5' does not.
 */
private fun String.isGenericAddressLabel(): Boolean {
    val v = trim().lowercase(Locale.getDefault())
    return v == "adresa" || v == "address" || v == "unknown"
}

/**
 * Requests a route between two points and returns its points as lat/lon pairs together with a
 * distance in metres. A reply with a false ok flag is thrown as IllegalStateException.
 */
suspend fun fetchRoutePreview(
    startLat: Double,
    startLon: Double,
    endLat: Double,
    endLon: Double
): RoutePreviewApi = withContext(Dispatchers.IO) {
    // JSONObject.put throws JSONException for a NaN or infinite number, so non-finite coordinates
    // fail here before any request is sent. Each point is sent as an object holding lon and lat.
    val body = JSONObject()
        .put(
            "points",
            JSONArray()
                .put(JSONObject().put("lon", startLon).put("lat", startLat))
                .put(JSONObject().put("lon", endLon).put("lat", endLat))
        )
        .put("mode", "")
        .put("lang", "")
    // Runs on the IO dispatcher because of the withContext wrapping the whole body.
    val json = httpRequest("POST", "/api/mapy/route", body)
    if (!json.optBoolean("ok", false)) {
        // The server's error text becomes the exception message. The Czech fallback is used when
        // the reply has no error field.
        throw IllegalStateException(json.optString("error", "Nepodařilo se vypočítat trasu."))
    }
    // extractRouteLonLatPairs reads the response payload into lon/lat pairs. A null result becomes
    // an empty list on the next line.
    val pairs = extractRouteLonLatPairs(json.opt("response"))
    // Swaps each pair into the lat/lon order that the rest of the screen uses.
    val latLon = pairs?.map { (lon, lat) -> lat to lon }.orEmpty()
    // A server distance that is present and not JSON null is used as it is. Otherwise the distance
    // is summed from the points, so 2.3456 km becomes 2346 m. Fewer than two points give 0.
    val distance = if (json.has("distanceMeters") && !json.isNull("distanceMeters")) {
        json.optInt("distanceMeters", 0)
    } else if (latLon.size >= 2) {
        kotlin.math.round(routeDistanceKm(latLon) * 1000.0).toInt()
    } else {
        0
    }
    RoutePreviewApi(
        routeId = json.optString("routeId").takeIf { it.isNotBlank() },
        points = latLon,
        distanceMeters = distance.coerceAtLeast(0)
    )
}

/**
 * JSONObject.put throws JSONException for a NaN or infinite pickup or dropoff coordinate, and this
 * annotation declares that exception.
 */
@Throws(JSONException::class)
suspend fun createDriverNoAppRide(
    driverId: String,
    customerEmail: String,
    customerFirstName: String,
    customerLastName: String,
    paymentPreference: String,
    pickupLabel: String,
    pickupLat: Double,
    pickupLon: Double,
    dropoffLabel: String,
    dropoffLat: Double,
    dropoffLon: Double,
    priceCzk: Int?
): NoAppRideCreateApi {
    // Without an e-mail, a placeholder address is built from the customer's name.
    val safeEmail = customerEmail.trim().ifBlank {
        val localPart = listOf(customerFirstName, customerLastName)
            .map { it.lowercase(Locale.getDefault()).replace("".toRegex(), ".") }
            .filter { it.isNotBlank() }
            .joinToString(".")
            .ifBlank { "noapp.customer" }
        "$localPart@noapp.example"
    }
    // The names are trimmed before sending; the labels and the payment preference are sent exactly
    // as given.
    val body = JSONObject()
        .put("action", "driver_no_app_create")
        .put("driverId", driverId)
        .put("customerEmail", safeEmail)
        .put("customerFirstName", customerFirstName.trim())
        .put("customerLastName", customerLastName.trim())
        .put("paymentPreference", paymentPreference)
        .put(
            "pickup",
            JSONObject()
                .put("label", pickupLabel)
                .put("position", JSONObject().put("lat", pickupLat).put("lon", pickupLon))
        )
        .put(
            "dropoff",
            JSONObject()
                .put("label", dropoffLabel)
                .put("position", JSONObject().put("lat", dropoffLat).put("lon", dropoffLon))
        )
    // priceCzk is added only when a price is given, so a null price leaves the field out instead
    // of sending JSON null.
    priceCzk?.let { body.put("priceCzk", it) }
    val json = httpRequest("POST", "/api/t-orders", body)
    if (!json.optBoolean("ok", false)) {
        // A failed reply throws with the server's error text, or with an empty message when the
        // reply has none.
        throw IllegalStateException(json.optString("error", ""))
    }
    return NoAppRideCreateApi(
        orderId = json.optString("orderId"),
        routeCacheId = json.optString("routeCacheId").takeIf { it.isNotBlank() },
        priceCzk = json.optInt("priceCzk", priceCzk ?: 0)
    )
}

// Keeps the ride form state, looks up address suggestions when the destination
// text changes, and hosts the ride content.
@Composable
fun NoAppRideOverlay(
    driverId: String,
    currentLat: Double,
    currentLon: Double,
    onCreated: (NoAppRideCreateApi) -> Unit,
    onBack: () -> Unit,
) {
    // Passed down to NoAppRideContent for the route calculation.
    val ctx = LocalContext.current

    // rememberSaveable keeps the typed name and destination across configuration changes. The
    // values below use plain remember and start empty again after the activity is recreated.
    val passengerName = rememberSaveable { mutableStateOf("") }

    val destinationText = rememberSaveable { mutableStateOf("") }

    // Coordinates (lat, lon) of the chosen destination. null means the text is not resolved to a
    // point yet, and it is also the condition that lets the suggestion lookup run.
    val resolvedDestination = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // The point shown by the inline map marker. A suggestion pick or a map tap sets it, and typing
    // clears it.
    val mapSelectedPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // The label that belongs to mapSelectedPoint; it is an empty string when nothing has been
    // picked.
    val mapSelectedLabel = remember { mutableStateOf("") }

    // Route geometry as lat/lon pairs for the preview map; it stays empty until a route is
    // calculated.
    val routePoints = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }

    // Kept as a Double and shown truncated to whole crowns.
    val estimatedPriceCzk = remember { mutableStateOf<Double?>(null) }

    val busy = remember { mutableStateOf(false) }

    val error = remember { mutableStateOf<String?>(null) }

    // True once a route and a price are ready. Together with a non-null destination it switches
    // the content from the form to the preview and the start button.
    val choosingPayment = remember { mutableStateOf(false) }

    val distanceKm = remember { mutableStateOf<Double?>(null) }

    val suggestions = remember { mutableStateOf<List<AddressSuggestionApi>>(emptyList()) }

    val suggestionsLoading = remember { mutableStateOf(false) }

    // This scope is tied to the composition, so coroutines started from button handlers are
    // cancelled when the overlay leaves.
    val scope = rememberCoroutineScope()

    // Debounced lookup; skipped once a destination is resolved or the query is too short.
    LaunchedEffect(destinationText.value, currentLat, currentLon) {
        // A change to any key cancels the running block, so a keystroke during the 300 ms pause
        // aborts the older lookup. That cancellation is what makes the delay act as a debounce.
        val q = destinationText.value.trim()
        // resolvedDestination is read here but is not a key. It is checked again whenever the text
        // changes, for example when a pick writes its label into the field; a resolved destination
        // then empties the list.
        if (resolvedDestination.value != null || q.length < 3) {
            suggestions.value = emptyList()
            suggestionsLoading.value = false
            return@LaunchedEffect
        }
        delay(300)
        // Reads the live state again after the pause and gives up if the text has moved on.
        if (destinationText.value.trim() != q) return@LaunchedEffect
        suggestionsLoading.value = true
        // Any failure gives an empty list, so a network error looks the same as no matches. The
        // driver's current position is passed as the proximity hint.
        suggestions.value = runCatching { fetchAddressSuggestions(q, currentLat, currentLon) }.getOrDefault(emptyList())
        suggestionsLoading.value = false
    }

    // Fills the whole screen with a surface colour so the overlay covers whatever is drawn beneath
    // it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            NoAppRideContent(
                passengerName, destinationText, currentLat, currentLon, ctx, driverId, scope, onCreated, onBack,
                choosingPayment, busy, suggestionsLoading, suggestions, resolvedDestination,
                mapSelectedPoint, mapSelectedLabel, routePoints, estimatedPriceCzk, distanceKm, error
            )
        }
    }
}

@Composable
fun NoAppRideOverlay(
    cfg: AppConfig?,
    deviceId: String,
    savedPickup: Pair<Double, Double>?,
    onSaveGlobalPickup: (Double, Double, String) -> Unit,
    onClearGlobalPickup: () -> Unit,
    onExit: () -> Unit
) {
    // Each value has a state object and a delegated var over it. Reading or writing either one
    // touches the same state, and plain remember means the values reset after the activity is
    // recreated.
    val passengerFullNameState = remember { mutableStateOf("") }
    var passengerFullName by passengerFullNameState
    val destinationTextState = remember { mutableStateOf("") }
    var destinationText by destinationTextState
    val resolvedDestinationState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var resolvedDestination by resolvedDestinationState
    val mapSelectedPointState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var mapSelectedPoint by mapSelectedPointState
    val mapSelectedLabelState = remember { mutableStateOf("") }
    var mapSelectedLabel by mapSelectedLabelState
    val routePointsState = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var routePoints by routePointsState
    val estimatedPriceCzkState = remember { mutableStateOf<Int?>(null) }
    var estimatedPriceCzk by estimatedPriceCzkState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val choosingPaymentState = remember { mutableStateOf(false) }
    var choosingPayment by choosingPaymentState
    val distanceKmState = remember { mutableStateOf<Double?>(null) }
    var distanceKm by distanceKmState
    val suggestionsState = remember { mutableStateOf<List<AddressSuggestionApi>>(emptyList()) }
    var suggestions by suggestionsState
    val suggestionsLoadingState = remember { mutableStateOf(false) }
    var suggestionsLoading by suggestionsLoadingState
    // Its files directory holds the trace log written by trace.
    val context = LocalContext.current

    // Debug trace: goes to logcat and is appended to a file in the app's files dir;
    // file write failures are ignored.
    fun trace(msg: String) {
        // Each entry holds epoch milliseconds, the thread name and the message, separated by ' |
        // '.
        val line = "${System.currentTimeMillis()} | ${Thread.currentThread().name} | $msg"
        Log.d("ValbetiaNoAppDebug", line)
        runCatching {
            // appendText creates the file if it is missing, writes UTF-8 and appends one entry per
            // call.
            File(context.filesDir, "noapp-route-debug.log").appendText(line + "\n")
        }
    }

    fun traceError(stage: String, t: Throwable) {
        // Writes a one-line summary first, then the full stack trace as a second entry that spans
        // several lines.
        trace("$stage: ${t.javaClass.simpleName}: ${t.message}")
        trace(t.stackTraceToString())
    }

    // Writes through the delegated vars, so it changes the same state objects declared above.
    fun resetPreview() {
        routePoints = emptyList()
        estimatedPriceCzk = null
        distanceKm = null
        choosingPayment = false
    }
}

/**
 * Navigation route pattern. The braced names are placeholders for the driver's id and position and
 * are appended to the base route as query parameters.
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
    val destinationText = remember { mutableStateOf("Ukázková 12, Praha") }
    // Here the resolved destination is a label string, not a coordinate pair. An empty string
    // means no suggestion or map point has been chosen since the last edit.
    val resolvedDestination = remember { mutableStateOf("Ukázková 12, Praha") }
    val passengerFullName = remember { mutableStateOf("") }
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
    val scope = rememberCoroutineScope()

    // Keyed on the text and the map point, so a map pick, which sets the point, stops the lookup
    // and empties the list.
    LaunchedEffect(destinationText.value, mapSelectedPoint.value) {
        val query = destinationText.value.trim()
        if (query.length < 3 || mapSelectedPoint.value != null) {
            suggestionsLoading.value = false
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        // A change to either key cancels this pause, so only text left unchanged for 450 ms is
        // looked up; the lookup keeps at most six results.
        delay(450)
        suggestionsLoading.value = true
        runCatching {
            DriverApiClient.service.suggestAddresses(query, limit = 6)
        }.onSuccess {
            suggestions.value = it.items
            // An old error is cleared only when matches come back; an empty result leaves it on
            // screen.
            if (it.items.isNotEmpty()) {
                error.value = null
            }
        }.onFailure {
            // A failure empties the list without showing an error.
            suggestions.value = emptyList()
        }
        suggestionsLoading.value = false
    }

    // Asks for a price quote for the given destination text. On success it enters the payment
    // step, which starts the route effect below.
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
                    // Set last, so distance and price are already in place when the effect keyed
                    // on choosingPayment starts.
                    choosingPayment.value = true
                }
                .onFailure { e ->
                    val bodyText = (e as? HttpException)
                        ?.response()
                        ?.errorBody()
                        ?.string()
                        .orEmpty()
                    // For a Retrofit HttpException the server's error body is shown.
                    // errorBody().string() consumes the body, so it can be read only once. Any
                    // other failure, or an empty body, shows the fixed message.
                    error.value = bodyText.ifBlank { "Nepodařilo se spočítat cenu jízdy." }
                }
            // Reached after either outcome, because runCatching keeps failures inside the
            // coroutine.
            busy.value = false
        }
    }

    // Runs each time the payment step is entered. Turning choosingPayment off restarts the effect,
    // and it returns at once.
    LaunchedEffect(choosingPayment.value) {
        if (!choosingPayment.value) return@LaunchedEffect
        // A null result means there is no route geometry. The run block then still records the two
        // addresses and leaves the route empty before returning.
        val points = DriverApiClient.fetchRoutePoints(
            startLat = currentLat,
            startLon = currentLon,
            destination = resolvedDestination.value,
        ) ?: run {
            busy.value = true
            runCatching {
                DriverApiClient.service.reverseGeocode(currentLat, currentLon)
            }.onSuccess { reverse ->
                val fromLabel = reverse.label?.trim()?.takeIf { it.isNotEmpty() } ?: reverse.display_name.trim()
                val toLabel = resolvedDestination.value.trim()
                // Both addresses are recorded only when both are non-empty. A failed reverse
                // geocode skips onSuccess, so nothing is recorded.
                if (fromLabel.isNotEmpty() && toLabel.isNotEmpty()) {
                    DriverApiClient.recordRecentAddress(fromLabel)
                    DriverApiClient.recordRecentAddress(toLabel)
                }
            }
            busy.value = false
            routePoints.value = emptyList()
            return@LaunchedEffect
        }
        // With geometry present, the preview draws it, and its last point becomes the destination
        // marker.
        routePoints.value = points
        // Records the addresses the same way as the null branch, but without changing busy.
        runCatching {
            DriverApiClient.service.reverseGeocode(currentLat, currentLon)
        }.onSuccess { reverse ->
            val fromLabel = reverse.label?.trim()?.takeIf { it.isNotEmpty() } ?: reverse.display_name.trim()
            val toLabel = resolvedDestination.value.trim()
            if (fromLabel.isNotEmpty() && toLabel.isNotEmpty()) {
                DriverApiClient.recordRecentAddress(fromLabel)
                DriverApiClient.recordRecentAddress(toLabel)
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

        // The form stays until a quote succeeds; after that, the preview map takes its place.
        if (!choosingPayment.value) {
            OutlinedTextField(
                value = passengerFullName.value,
                onValueChange = { passengerFullName.value = it },
                label = { Text("Jméno zákazníka") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            // Any edit clears resolvedDestination, the map point and the quote. A pick or a map
            // tap sets both the text and resolvedDestination to the same label. zIndex 3 against
            // the map's 0 draws the field above the map wherever they overlap.
            NoAppDestinationInputField(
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
                    destinationText.value = s.label
                    resolvedDestination.value = s.label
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

            // weight(1f) gives the map whatever height the Column has left. A tap calls onPick up
            // to twice, first with coordinates and then with the reverse-geocoded label, and each
            // call overwrites the destination text.
            NoAppEngineMapPicker(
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
            // Payment step. Without route points the destination falls back to the current
            // position, so both markers sit on the driver.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                NoAppRoutePreviewMap(
                    modifier = Modifier.fillMaxSize(),
                    from = Pair(currentLat, currentLon),
                    destination = routePoints.value.lastOrNull() ?: Pair(currentLat, currentLon),
                    routePoints = routePoints.value,
                )
            }
        }

        if (distanceKm.value != null || estimatedPriceCzk.value != null) {
            // Locale.US keeps a decimal point, so 3.14159 becomes '3.14 km'. A missing value shows
            // '-'.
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
            // The quote uses the trimmed text, which may be free text that was never picked from
            // the suggestions.
            FlatButton(
                text = "Spočítat trasu a cenu",
                onClick = {
                    error.value = null
                    if (destinationText.value.trim().isEmpty() || passengerFullName.value.trim().isEmpty()) {
                        // Both fields are checked after trimming, so input made only of spaces
                        // counts as empty.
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
                        // Typed text alone is not enough, because onTextChange blanks
                        // resolvedDestination. The ride can start only after a suggestion pick or
                        // a map tap.
                        error.value = "Nejdřív si vyberte cíl z nabídky adres."
                        return@FlatButton
                    }
                    busy.value = true
                    scope.launch {
                        runCatching {
                            // Sends the resolved label, the trimmed name and the quoted price
                            // converted to Double, with the driver's current position as the
                            // start.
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
                                // Passes the ride_id from the reply on to onCreated.
                                onCreated(it.ride_id)
                            }
                            .onFailure { e ->
                                val bodyText = (e as? HttpException)
                                    ?.response()
                                    ?.errorBody()
                                    ?.string()
                                    .orEmpty()
                                // Handles errors the same way as the quote: the HTTP error body
                                // when there is one, otherwise the fixed message.
                                error.value = bodyText.ifBlank { "Nepodařilo se založit jízdu. Zkuste to znovu." }
                            }
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Back leaves the screen from both the form and the payment step.
        FlatButton(
            text = "Zpět",
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * An outlined destination field with a trailing indicator and, below it, a list of suggestions.
 * Every change, including the clear button, goes through onTextChange.
 */
@Composable
private fun NoAppDestinationInputField(
    text: String,
    busy: Boolean,
    loading: Boolean,
    suggestions: List<AddressSuggestionApi>,
    modifier: Modifier = Modifier,
    onTextChange: (String) -> Unit,
    onSuggestionPick: (AddressSuggestionApi) -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth()) {
        // Disabled while busy, so the text cannot change during a request.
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
                // Loading takes priority: the ellipsis replaces the clear button while suggestions
                // load, even when text is present.
                when {
                    loading -> Text("…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                    showClear -> Text(
                        "×",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !busy) {
                                // Clearing goes through onTextChange, so it resets whatever the
                                // caller resets on typing.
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

        // The list is hidden while loading and when empty. The 56 dp top padding places it below
        // the text field inside the same Box, and the Box grows to hold it.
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
                    // Each row passes its own suggestion object to onSuggestionPick.
                    suggestions.forEach { s ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSuggestionPick(s) }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                        ) {
                            Text(s.label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A map picker built on the app's own MapView and NavigationEngine. A tap sets the engine's route
 * destination and reports the point through onPick.
 */
@Composable
private fun NoAppEngineMapPicker(
    modifier: Modifier,
    lat: Double,
    lon: Double,
    selected: Pair<Double, Double>?,
    onPick: (String, Pair<Double, Double>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The engine exists only after the map reports ready. Until then, every call made through
    // engine.value is skipped by the safe calls.
    val engine = remember {
        mutableStateOf<NavigationEngine?>(null)
    }
    // Destroys the engine when the picker leaves the composition and drops the reference, so later
    // safe calls do nothing.
    DisposableEffect(Unit) {
        onDispose {
            engine.value?.destroy()
            engine.value = null
        }
    }
    // The factory runs once per view. update runs on each recomposition: it re-centres on the
    // current position at the engine's current zoom (14.5 when there is none) and sets or clears
    // the destination from selected.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            cz.valbetia.app.MapView(context).apply {
                setTilePack(TilePack.Streets)
                satelliteOverlay.value = false
                // The engine is created in the ready callback and centred at zoom 14.5 on the
                // position known when the view was built. A point already selected at that time is
                // shown as the destination, and the camera is fitted to the route.
                setOnMapReadyListener { map ->
                    engine.value = NavigationEngine(context, map, { DriverApiClient.cacheBase }).also {
                        it.setSatelliteOverlay(false)
                        it.centerOn(lat, lon, zoom = 14.5)
                        selected?.let { p ->
                            it.setRouteDestination(p.first, p.second)
                            it.fitRouteBounds()
                        }
                    }
                }
                // A tap first sets the destination on the engine, then reports the coordinates
                // with six decimals, so 50.0755381 becomes '50.075538'.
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
                        // A successful lookup replaces the coordinate text with the label, or with
                        // the display name when the label is blank. A failure leaves the
                        // coordinate text in place.
                        runCatching {
                            DriverApiClient.service.reverseGeocode(mapPoint.latitude, mapPoint.longitude)
                        }.onSuccess {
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
                engine.value?.clearRouteDestination()
            }
        },
    )
}

/**
 * Stores the name exactly as typed; it is trimmed only when it is validated or split.
 */
private fun onPassengerNameChanged(
    passengerFullName: MutableState<String>,
    name: String,
) {
    passengerFullName.value = name
}

/**
 * Typing drops the resolved coordinates and the map selection, so the text must be resolved again.
 * It also clears the quote, which returns the content to the form step.
 */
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

/**
 * Takes a suggestion as the destination: its label goes into the text, and its position goes into
 * both resolvedDestination and the map marker.
 */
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
    // Picks made while a request is running are ignored.
    if (busy.value) return
    destinationText.value = suggestion.label
    // position is null for a suggestion that had no finite coordinates, and resolvedDestination
    // then stays null.
    resolvedDestination.value = suggestion.position
    // onCalculateClicked compares this label with the destination text to decide whether this
    // point can be reused without geocoding.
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

/**
 * Takes a tapped map point as the destination, and clears the suggestions, the error and any
 * quote.
 */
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
    val displayText = label.ifBlank {
        // Five decimals with a decimal point, so (50.087451, 14.420671) becomes 'Vybraný bod
        // (50.08745, 14.42067)'.
        val latText = String.format(Locale.US, "%.5f", point.first)
        val lonText = String.format(Locale.US, "%.5f", point.second)
        "Vybraný bod ($latText, $lonText)"
    }
    destinationText.value = displayText
    // The tapped point resolves the destination directly, so this destination needs no geocoding.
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

/**
 * Checks the inputs, then geocodes the destination or reuses the map point, and fetches a taxi
 * route. It stores the geometry, distance and price and switches to the payment step.
 */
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
    // The checks run in this order and stop at the first failure, each setting a Czech message and
    // writing a log line. For example, a blank driver id is reported even when the destination is
    // also blank.
    if (driverId.isBlank()) {
        error.value = "Chybí přihlášený řidič."
        debugLog(context, "fail: missing driverId")
        return
    }
    // NaN or infinite positions are rejected before any request is made.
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
    // busy is set before the launch and cleared at the end of the coroutine, whatever the outcome.
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            // The state is read when the coroutine runs, not when the button was pressed.
            val destinationQuery = destinationText.value.trim()
            val preferred = mapSelectedPoint.value
            val preferredLabel = mapSelectedLabel.value
            val geocoded = when {
                // Geocoding is skipped only when a map point exists and its label equals the
                // trimmed text, as right after a suggestion pick. Any edit to the text forces a
                // new geocode.
                preferred != null && preferredLabel == destinationQuery -> AddressSuggestionApi(preferredLabel, preferred)
                else -> ApiClient.service().geocodeAddress(query = destinationQuery).let { res ->
                    AddressSuggestionApi(
                        label = res.label,
                        position = res.position,
                    )
                }
            }
            debugLog(context, "geocode ok label='${geocoded.label.take(60)}'")
            // If the geocode returns no position, the !! below throws, and the failure ends up in
            // onFailure.
            val route = ApiClient.service().getTaxiRoute(
                fromLat = currentLat,
                fromLon = currentLon,
                toLat = geocoded.position!!.first,
                toLon = geocoded.position!!.second,
            )
            debugLog(context, "route ok distance=${route.distanceKm} price=${route.totalPriceCzk}")
            geocoded to route
        }.onSuccess { (geocoded, route) ->
            resolvedDestination.value = geocoded.position
            destinationText.value = geocoded.label
            mapSelectedPoint.value = geocoded.position
            mapSelectedLabel.value = geocoded.label
            routePoints.value = route.geometry
            distanceKm.value = route.distanceKm
            estimatedPriceCzk.value = route.totalPriceCzk
            // Set last, and it switches the content to the preview and the start button.
            choosingPayment.value = true
        }.onFailure { err ->
            error.value = err.toNoAppRideError()
            debugLog(context, "fail: ${err.message ?: err.javaClass.simpleName}")
        }
        busy.value = false
    }
}

/**
 * Creates the ride for the resolved point: it checks the name and the destination, splits the name
 * and calls startNoAppRide.
 */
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
    val fullName = passengerFullName.value.trim()
    if (fullName.isBlank()) {
        error.value = "Jméno a příjmení cestujícího je povinné."
        return
    }
    // The trimmed name is split on runs of whitespace. The first word is the first name and the
    // rest, joined with single spaces, is the last name. For example, 'A B C' gives 'A' and 'B C',
    // and 'A' gives 'A' and ''.
    val (firstName, lastName) = fullName.split("\\s+".toRegex())
        .let { parts -> (parts.firstOrNull().orEmpty()) to parts.drop(1).joinToString(" ").trim() }
    // Only coordinates count here, so a destination that was typed but never resolved is refused.
    val dest = resolvedDestination.value ?: run {
        error.value = "Chybí cílová destinace."
        return
    }
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            // destinationLabel is the current text, and the estimated price may be null.
            ApiClient.service().startNoAppRide(
                driverId = driverId,
                fromLat = currentLat,
                fromLon = currentLon,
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
 * An osmdroid preview of the route, with a line, a start marker and an end marker over tiles
 * served by the app's API. It is built once and redrawn by routePreviewMapUpdate on each update.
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
    // The colour shown behind the tiles, chosen by theme; the dark map filter is applied alongside
    // it.
    val backgroundColor = if (isDarkTheme) AndroidColor.rgb(20, 22, 30) else AndroidColor.rgb(235, 239, 244)
    // Remembered, so one tile source lives as long as this composable. The arguments are the name,
    // the zoom range 3 to 20, 256-pixel tiles, an empty file ending and the base URL.
    val previewTileSource = remember {
        object : OnlineTileSourceBase(
            "ExampleNoAppPreview",
            3,
            20,
            256,
            "",
            arrayOf("${apiBaseUrl()}/api/mapy/tiles/basic/256/"),
        ) {
            /**
             * Builds each tile URL from zoom, x and y, so zoom 15, x 17600, y 11100 gives
             * '.../256/15/17600/11100?...'. apiBaseUrl() is read on every call.
             */
            override fun getTileURLString(pMapTileIndex: Long): String {
                val z = MapTileIndex.getZoom(pMapTileIndex)
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                return "${apiBaseUrl()}/api/mapy/tiles/basic/256/$z/$x/$y?lang=cs&source=android-native&feature=noapp-route-preview&page=e-main&v=1"
            }
        }
    }

    // The factory sets osmdroid's user agent to the package name before the view is created, adds
    // the line and the two markers, and stores them in the tag. update passes the latest values on
    // to updateRoutePreviewMap.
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
                outlinePaint.color = AndroidColor.parseColor("#60A5FA")
                // The stroke width is in pixels.
                outlinePaint.strokeWidth = 6f
            }
            val fromMarker = Marker(mapView).apply {
                // Centre anchors put the middle of the circle on the point.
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

/**
 * Redraws the preview from the latest inputs. When the tag holds no RoutePreviewMapState, it
 * returns early, after the theme and background have been applied.
 */
private fun routePreviewMapUpdate(
    mapView: MapView,
    darkTheme: Boolean,
    mapBgColor: Int,
    routePoints: List<Pair<Double, Double>>,
    from: Pair<Double, Double>,
    destination: Pair<Double, Double>?,
) {
    applyWebLikeDarkMapFilter(mapView, darkTheme)
    mapView.setBackgroundColor(mapBgColor)
    val state = mapView.tag as? RoutePreviewMapState ?: return
    // Uses the server geometry when there is one, otherwise a straight segment from the start to
    // the destination, otherwise the start alone.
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
        // alpha 0 hides the end marker without removing it from the overlays.
        state.toMarker.alpha = 0f
    }
    // With two or more points, the camera centres on the middle of their bounding box at a fixed
    // zoom of 15; latitudes 50.0 and 50.2, for example, give 50.1. A single point gets zoom 16 on
    // the start.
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
    // Forces a redraw after the overlay changes.
    mapView.invalidate()
}

/**
 * An osmdroid destination picker with one marker. Taps report a label and a point through
 * onMapPointChanged, and selectedPoint from state moves the marker or hides it.
 */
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
    val mapBgColor = if (darkTheme) AndroidColor.rgb(20, 22, 30) else AndroidColor.rgb(235, 239, 244)
    // The scope for the reverse geocode that each tap starts.
    val scope = rememberCoroutineScope()
    // Tile source whose URLs carry the z/x/y tile path plus fixed query parameters
    val tileSource = remember {
        object : OnlineTileSourceBase(
            "ValbetiaMapyInlinePicker",
            3,
            20,
            256,
            "",
            arrayOf("${apiBaseUrl()}/api/mapy/tiles/basic/256/"),
        ) {
            /**
             * The same URL scheme as the preview map, with a different feature parameter.
             */
            override fun getTileURLString(pMapTileIndex: Long): String {
                val z = MapTileIndex.getZoom(pMapTileIndex)
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                return "${apiBaseUrl()}/api/mapy/tiles/basic/256/$z/$x/$y?lang=cs&source=android-native&feature=destination-inline&page=e-main&v=1"
            }
        }
    }

    // clipToBounds keeps the map's drawing inside this box.
    Box(modifier = modifier.clipToBounds().background(MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.TopStart) {
        // The view is built with the factory's own context. update applies the theme and the
        // selected point again on each recomposition.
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

/**
 * Builds the picker's MapView: the tile setup, a marker that is shown or hidden, tap handling
 * through an overlay and a touch listener, and the state tag that updateInlineMapPicker reads.
 */
internal fun createInlineMapPickerView(
    context: Context,
    tileSource: ITileSource,
    mapBgColor: Int,
    darkTheme: Boolean,
    initialLat: Double,
    initialLon: Double,
    selectedPoint: Pair<Double, Double>?,
    onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
    scope: CoroutineScope
): MapView {
    // Set before the MapView is created, so tile requests carry the package name as user agent.
    Configuration.getInstance().userAgentValue = context.packageName
    val map = MapView(context).apply {
        setMultiTouchControls(true)
        setBuiltInZoomControls(false)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        setTilesScaledToDpi(true)
        setTileSource(tileSource)
        // Zoom is limited to 3 to 19.9, which lies inside the tile source's range of 3 to 20.
        minZoomLevel = 3.0
        maxZoomLevel = 19.9
        setBackgroundColor(mapBgColor)
        applyWebLikeDarkMapFilter(this, darkTheme)
        // Starts at zoom 16 on the initial position.
        controller.setZoom(16.0)
        controller.setCenter(GeoPoint(initialLat, initialLon))
    }

    // The marker stays invisible until a point has been chosen.
    val marker = Marker(map).apply {
        position = GeoPoint(initialLat, initialLon)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = circleMarkerIcon(context, AndroidColor.parseColor("#EF4444"), 24)
        title = "Vybraný bod"
        isEnabled = true
        alpha = if (selectedPoint == null) 0f else 1f
    }

    if (selectedPoint != null) {
        // A point that is already selected overrides the initial position set above.
        marker.position = GeoPoint(selectedPoint.first, selectedPoint.second)
    }
    map.overlays.add(marker)
    map.overlays.add(
        object : Overlay() {
            // Returning true marks the confirmed tap as handled by this overlay.
            override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
                handleTapFromTouch(
                    map = mapView,
                    marker = marker,
                    eventX = e.x.toInt(),
                    eventY = e.y.toInt(),
                    onMapPointChanged = onMapPointChanged,
                    scope = scope
                )
                return true
            }
        }
    )
    // A lifted finger counts as a tap; the event is not consumed so the map can still pan and zoom.
    map.setOnTouchListener { _, event ->
        if (event?.actionMasked == MotionEvent.ACTION_UP) {
            handleTapFromTouch(
                map = map,
                marker = marker,
                eventX = event.x.toInt(),
                eventY = event.y.toInt(),
                onMapPointChanged = onMapPointChanged,
                scope = scope
            )
        }
        false
    }
    // updateInlineMapPicker finds the marker through this tag. Any other tag leaves the marker
    // untouched on reset.
    map.tag = InlinePickerMapState(marker = marker)
    return map
}

/**
 * Brings the theme, the background and the marker in line with the selected point on each
 * recomposition. A null point hides the marker but leaves it at its last position.
 */
internal fun updateInlineMapPicker(
    mapView: MapView,
    darkTheme: Boolean,
    mapBgColor: Int,
    selectedPoint: Pair<Double, Double>?
) {
    applyWebLikeDarkMapFilter(mapView, darkTheme)
    mapView.setBackgroundColor(mapBgColor)
    val state = mapView.tag as? InlinePickerMapState ?: return
    if (selectedPoint != null) {
        state.marker.position = GeoPoint(selectedPoint.first, selectedPoint.second)
        state.marker.alpha = 1f
    } else {
        state.marker.alpha = 0f
    }
    mapView.invalidate()
}

// Reports the coordinates at once, then replaces them with the reverse-geocoded label when it arrives.
private fun handleTapFromTouch(
    map: MapView,
    marker: Marker,
    eventX: Int,
    eventY: Int,
    onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
    scope: CoroutineScope
) {
    // Converts the pixel to coordinates through the current projection; a null result ends the tap
    // with no change.
    val geo = map.projection.fromPixels(eventX, eventY) ?: return
    val point = Pair(geo.latitude, geo.longitude)
    // Five decimals, so 50.0875 and 14.4213 give 'Vybraný bod (50.08750, 14.42130)'.
    val selectedText =
        "Vybraný bod (${String.format(Locale.US, "%.5f", point.first)}, ${String.format(Locale.US, "%.5f", point.second)})"
    // The marker moves before the callback, and its position is what the check in the coroutine
    // compares against.
    marker.position = GeoPoint(point.first, point.second)
    marker.alpha = 1f
    map.invalidate()
    onMapPointChanged(selectedText, point)
    scope.launch {
        // Any failure becomes null, just like a lookup that found no label.
        val resolved = runCatching { fetchReverseGeocodeLabel(point.first, point.second) }.getOrNull()
        // A failed or null lookup falls back to the coordinate text, so the callback runs a second
        // time for the same point, unless a newer tap has moved the marker on.
        if (marker.position == GeoPoint(point.first, point.second)) onMapPointChanged(resolved ?: selectedText, point)
    }
}

/**
 * A straight line of 25 evenly spaced points from 'from' to 'to', both ends included, interpolated
 * linearly in degrees.
 */
fun buildFallbackPolyline(from: Pair<Double, Double>, to: Pair<Double, Double>): List<Pair<Double, Double>> {
    val steps = 24
    return (0..steps).map { idx ->
        val t = idx / steps.toDouble()
        // For example, from (50.0, 14.0) to (50.24, 14.48), idx 1 gives t = 1/24 and the point
        // (50.01, 14.02).
        val lat = from.first + (to.first - from.first) * t
        val lng = from.second + (to.second - from.second) * t
        Pair(lat, lng)
    }
}

// Destination text field with a card listing at most six address suggestions below it.
@Composable
private fun NoAppDestinationInput(
    value: String,
    busy: Boolean,
    suggestionsLoading: Boolean,
    suggestions: List<AddressSuggestionApi>,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
    onSuggestionSelect: (AddressSuggestionApi) -> Unit
) {
    // Anything beyond six suggestions is cut here, even if the caller passes more.
    val visibleSuggestions = suggestions.take(6)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Cílová destinace",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(6.dp))

        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The field's colours are fixed, a white field with black text whatever the theme.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                placeholder = noAppPlaceholder,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White,
                    focusedIndicatorColor = Color(0xFFCBD5E1),
                    unfocusedIndicatorColor = Color(0xFFCBD5E1),
                    disabledIndicatorColor = Color(0xFFCBD5E1),
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    disabledTextColor = Color.Black,
                    cursorColor = Color.Black
                )
            )
        }

        // The card also appears while loading with no suggestions yet, so the loading line has
        // somewhere to show.
        if (suggestionsLoading || visibleSuggestions.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(0.dp)
            ) {
                noAppDestinationInputCardContent(suggestionsLoading, visibleSuggestions, onSuggestionSelect, this)
            }
        }
    }
}

// Suggestion list of the destination input: loading hint, clickable suggestions separated by
// thin dividers, and the search provider attribution at the bottom.
@Composable
private fun SuggestionsColumn(
    suggestionsLoading: Boolean,
    visibleSuggestions: List<AddressSuggestionApi>,
    onSuggestionSelect: (AddressSuggestionApi) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The loading line and older suggestions can appear together, since the list is not
        // cleared here.
        if (suggestionsLoading) {
            Text(
                text = "Načítám návrhy…",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color(0xFF374151),
                style = MaterialTheme.typography.bodySmall
            )
        }

        visibleSuggestions.forEachIndexed { index, suggestion ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = suggestion.label,
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // Only the label text takes the click, not the whole row.
                                onSuggestionSelect(suggestion)
                            }
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        color = Color.Black,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Start
                    )
                }
            }
            // Dividers go only between rows, so three suggestions get two dividers.
            if (index < visibleSuggestions.lastIndex) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFFE5E7EB))
                )
            }
        }
        // The attribution line is shown whenever the card is shown.
        Text(
            text = "Hledají Mapy.com",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color(0xFF6B7280),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Clears the route, price and distance and leaves the payment step; the destination fields are
 * left to the caller.
 */
private fun resetPreview(
    routePoints: MutableState<List<Pair<Double, Double>>>,
    estimatedPriceCzk: MutableState<Double?>,
    distanceKm: MutableState<Double?>,
    choosingPayment: MutableState<Boolean>,
) {
    routePoints.value = emptyList()
    estimatedPriceCzk.value = null
    distanceKm.value = null
    choosingPayment.value = false
}

/**
 * Passes its arguments on to routePreviewMapUpdate in that function's order.
 */
private fun updateRoutePreviewMap(
    darkTheme: Boolean,
    mapBgColor: Int,
    routePoints: List<Pair<Double, Double>>,
    destination: Pair<Double, Double>,
    from: Pair<Double, Double>,
    mapView: MapView,
) = routePreviewMapUpdate(mapView, darkTheme, mapBgColor, routePoints, from, destination)

/**
 * viewContext, the context of the AndroidView factory, is the one used to build the view.
 */
private fun inlineMapPickerFactory(
    context: Context,
    tileSource: ITileSource,
    mapBgColor: Int,
    darkTheme: Boolean,
    initialLat: Double,
    initialLon: Double,
    selectedPoint: Pair<Double, Double>?,
    onMapPointChanged: (String, Pair<Double, Double>) -> Unit,
    scope: CoroutineScope,
    viewContext: Context,
): MapView = createInlineMapPickerView(
    viewContext, tileSource, mapBgColor, darkTheme, initialLat, initialLon, selectedPoint, onMapPointChanged, scope,
)

private fun inlineMapPickerUpdate(
    darkTheme: Boolean,
    mapBgColor: Int,
    selectedPoint: Pair<Double, Double>?,
    mapView: MapView,
) = updateInlineMapPicker(mapView, darkTheme, mapBgColor, selectedPoint)

private val noAppPlaceholder: @Composable () -> Unit = {
    Text("Zadejte ulici nebo vyberte na mapě", color = Color(0xFF9CA3AF))
}

@Composable
private fun noAppDestinationInputCardContent(
    suggestionsLoading: Boolean,
    visibleSuggestions: List<AddressSuggestionApi>,
    onSuggestionSelect: (AddressSuggestionApi) -> Unit,
    cardScope: ColumnScope,
) = SuggestionsColumn(suggestionsLoading, visibleSuggestions, onSuggestionSelect)

/**
 * Returns the non-blank exception message as it is; an exception with no message, or a blank one,
 * gives the generic connection text.
 */
private fun Throwable.toNoAppRideError(): String =
    message?.takeIf { it.isNotBlank() } ?: "Nepodařilo se spojit se serverem. Zkuste to znovu."

// The form (name, destination by suggestion or map tap) until a route is calculated, then the route
// preview with distance and price and the button that creates the ride.
@Composable
private fun NoAppRideContent(
    passengerName: MutableState<String>,
    destinationText: MutableState<String>,
    currentLat: Double,
    currentLon: Double,
    ctx: Context,
    driverId: String,
    scope: CoroutineScope,
    onCreated: (NoAppRideCreateApi) -> Unit,
    onBack: () -> Unit,
    choosingPayment: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    suggestionsLoading: MutableState<Boolean>,
    suggestions: MutableState<List<AddressSuggestionApi>>,
    resolvedDestination: MutableState<Pair<Double, Double>?>,
    mapSelectedPoint: MutableState<Pair<Double, Double>?>,
    mapSelectedLabel: MutableState<String>,
    routePoints: MutableState<List<Pair<Double, Double>>>,
    estimatedPriceCzk: MutableState<Double?>,
    distanceKm: MutableState<Double?>,
    error: MutableState<String?>,
) {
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
        // The resolved point read for this composition; the preview and the start button need it
        // to be non-null.
        val dest = resolvedDestination.value
        // The form shows unless the payment step is on and a destination point exists, so a null
        // point keeps the form even after choosingPayment turns true.
        if (!choosingPayment.value || dest == null) {
            OutlinedTextField(
                value = passengerName.value,
                onValueChange = { onPassengerNameChanged(passengerName, it) },
                label = { Text("Jméno a příjmení cestujícího") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                singleLine = true,
            )
            // Edits and picks go through the top-level handlers, which rewrite the shared state
            // objects.
            NoAppDestinationInput(
                value = destinationText.value,
                busy = busy.value,
                suggestionsLoading = suggestionsLoading.value,
                suggestions = suggestions.value,
                modifier = Modifier.fillMaxWidth(),
                onValueChange = {
                    onDestinationTextChanged(
                        destinationText, resolvedDestination, mapSelectedPoint, mapSelectedLabel,
                        routePoints, estimatedPriceCzk, distanceKm, choosingPayment, it,
                    )
                },
                onSuggestionSelect = {
                    onSuggestionSelected(
                        busy, destinationText, resolvedDestination, mapSelectedPoint, mapSelectedLabel, suggestions,
                        error, routePoints, estimatedPriceCzk, distanceKm, choosingPayment, it,
                    )
                },
            )
            // The marker follows mapSelectedPoint, so a suggestion that has a position also moves
            // the marker.
            NoAppInlineMapPicker(
                modifier = Modifier.fillMaxWidth().weight(1f),
                initialLat = currentLat,
                initialLon = currentLon,
                selectedPoint = mapSelectedPoint.value,
                onMapPointChanged = { label, point ->
                    onMapPointSelected(
                        mapSelectedLabel, mapSelectedPoint, destinationText, resolvedDestination, suggestions,
                        error, routePoints, estimatedPriceCzk, distanceKm, choosingPayment, label, point,
                    )
                },
            )
        } else {
            Text(destinationText.value, style = MaterialTheme.typography.bodyMedium)
            NoAppRoutePreviewMap(
                modifier = Modifier.fillMaxWidth().weight(1f),
                from = Pair(currentLat, currentLon),
                destination = dest,
                routePoints = routePoints.value,
            )
        }
        if (distanceKm.value != null || estimatedPriceCzk.value != null) {
            val distText = distanceKm.value?.let { String.format(Locale.US, "%.2f km", it) } ?: "-"
            // toInt drops the fraction, so 249.9 gives '249 Kč'.
            val priceText = estimatedPriceCzk.value?.let { "${it.toInt()} Kč" } ?: "-"
            Text(
                text = "Vzdálenost: $distText\nCena: $priceText",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (!error.value.isNullOrBlank()) {
            Text(text = error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
        if (!choosingPayment.value || dest == null) {
            // While busy, the label changes to a progress text and the button is disabled, which
            // blocks a second press.
            FlatButton(
                text = if (busy.value) "Počítám trasu…" else "Spočítat trasu a cenu",
                onClick = {
                    error.value = when {
                        // isBlank on the untrimmed value treats input made only of spaces as
                        // empty. The destination is checked before the name.
                        destinationText.value.isBlank() -> "Cílová destinace je povinná."
                        passengerName.value.isBlank() -> "Jméno a příjmení cestujícího je povinné."
                        else -> null
                    }
                    if (error.value != null) return@FlatButton
                    busy.value = true
                    scope.launch {
                        // busy is set before the launch, and calculateRoute receives busy and
                        // error along with the rest of the state.
                        calculateRoute(
                            currentLat, currentLon, destinationText, ctx, mapSelectedPoint, mapSelectedLabel,
                            resolvedDestination, routePoints, distanceKm, estimatedPriceCzk, choosingPayment, error, busy,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
        } else {
            FlatButton(
                text = if (busy.value) "Zakládám jízdu…" else "Vyrazit",
                onClick = {
                    // "Jan Novák" gives "Jan" and "Novák"; a single word gives an empty last name.
                    val parts = passengerName.value.trim().split("\\s+".toRegex())
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // dest is the point captured in this composition, and it is non-null
                        // because this branch is shown only when it is.
                        createNoAppRide(
                            driverId, currentLat, currentLon, parts.first(), parts.drop(1).joinToString(" "), dest,
                            destinationText, estimatedPriceCzk, onCreated, error, busy,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
        }
        // In the payment step, Back returns to the form and keeps the quote, so distance and price
        // stay on screen until an edit clears them. In the form, Back leaves the screen.
        FlatButton(
            text = "Zpět",
            onClick = { if (choosingPayment.value) choosingPayment.value = false else onBack() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        )
    }
}
