/*
 * Draws the driver's ride-flow overlay cards and opens pickup navigation in an external app. Each
 * overlay reads and writes MutableState holders owned by its caller and runs the suspend ride
 * helpers on the caller's CoroutineScope. While a helper runs, a busy flag disables the buttons.
 * The chat overlay polls the order chat and fetches again right after each send. The cancel
 * overlay picks its reason list from the ride phase, and the payment overlay has a START and a
 * FINISH branch. The route change overlay edits a draft dropoff and its stops, with debounced
 * address suggestions and an inline map picker.
 */
package cz.valbetia.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** The driver's ride-flow overlays (chat, cancel, payment, route change, no-app invoice) and the pickup navigation. */

private val PICKUP_CHAT_PRESETS = listOf("Jsem na místě.", "Budu tam za 5 minut.", "Nemohu vás najít, kde jste?")

/** Opens the preferred navigation app with a route to the point. */
internal fun openPickupNavigation(context: Context, appNav: AppNavMode, lat: Double, lon: Double) {
    // Each mode builds its own URI, and Mapy expects the longitude first. For lat 50.08 and lon
    // 14.42, Waze gets "ll=50.08,14.42" and Mapy gets "end=14.42,50.08".
    val uri = when (appNav) {
        AppNavMode.WAZE -> "https://waze.com/ul?ll=$lat,$lon&navigate=yes"
        AppNavMode.GOOGLE -> "google.navigation:q=$lat,$lon"
        AppNavMode.MAPY -> "https://mapy.com/fnc/v1/route?end=$lon,$lat&routeType=car_fast&navigate=true"
    }
    // runCatching swallows any failure to start the activity, such as no app handling the URI, so
    // nothing happens in that case. FLAG_ACTIVITY_NEW_TASK lets the call work with a context that
    // is not an Activity.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * A full-width FlatButton carrying a test tag, used by every button in these overlays except the
 * star row and the map-pick and remove buttons.
 */
@Composable
private fun RideButton(text: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    FlatButton(text, onClick, Modifier.fillMaxWidth().testTag(tag), enabled)
}

/** The order's chat (polled while open), a text to send and the presets. */
@Composable
internal fun PickupChatOverlay(
    language: AppLanguage,
    order: DriverIncomingOrder,
    driverId: String,
    scope: CoroutineScope,
    toPickupChatText: MutableState<String>,
    toPickupChatError: MutableState<String>,
    toPickupChatBusy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Keyed on order.id, so switching to another order starts from an empty message list instead
    // of showing the previous order's chat.
    val messages = remember(order.id) { mutableStateOf(emptyList<OrderChatMessage>()) }
    // A counter that is not keyed. Incrementing it changes a key of the LaunchedEffect below,
    // which restarts the poll and fetches again at once.
    val sent = remember { mutableStateOf(0) }
    // Runs until the overlay leaves composition or a key changes; either event cancels the loop.
    LaunchedEffect(order.id, sent.value) {
        while (true) {
            // A failed fetch leaves the previously shown messages in place.
            val loaded = runCatching { fetchOrderChat(order.id, driverId) }
            // runCatching also catches the cancellation, so this check stops the loop and prevents
            // a cancelled fetch from writing its result.
            ensureActive()
            loaded.onSuccess { messages.value = it }
            // The wait between fetches comes from ORDER_POLL_INTERVAL_MS.
            delay(ORDER_POLL_INTERVAL_MS)
        }
    }
    // Sets busy and clears the error before launching. This wrapper never resets busy; the action
    // is given the busy state itself.
    val send: (suspend () -> Unit) -> Unit = { action ->
        toPickupChatBusy.value = true
        toPickupChatError.value = ""
        scope.launch {
            action()
            // The counter is bumped after the action returns, so the restarted poll can pick up
            // the message that was just sent.
            sent.value += 1
        }
    }
    DriverOverlayCard("pickup_chat") {
        Text("Chat", style = MaterialTheme.typography.titleMedium)
        // Messages whose senderRole is "driver" get the "Já: " prefix, and all others get the
        // passenger's name. A message with null text is shown as "[obrázek]".
        messages.value.forEach { m ->
            Text((if (m.senderRole == "driver") "Já: " else "${order.passengerName}: ") + (m.text ?: "[obrázek]"))
        }
        OutlinedTextField(
            toPickupChatText.value, { toPickupChatText.value = it },
            Modifier.fillMaxWidth().testTag("pickup_chat_text"), singleLine = true,
        )
        // Enabled only while no send is running and the field holds non-blank text.
        RideButton("Odeslat", "pickup_chat_send", !toPickupChatBusy.value && toPickupChatText.value.isNotBlank()) {
            // The text is trimmed at the moment of the click. The helper also receives the text
            // state it may change.
            val msg = toPickupChatText.value.trim()
            send { sendPickupChatMessage(order, driverId, msg, toPickupChatText, toPickupChatError, toPickupChatBusy) }
        }
        // The index gives the test tags pickup_chat_preset_0 to pickup_chat_preset_2. Preset
        // buttons ignore the text field and depend only on the busy flag.
        PICKUP_CHAT_PRESETS.forEachIndexed { i, preset ->
            RideButton(preset, "pickup_chat_preset_$i", !toPickupChatBusy.value) {
                send { sendPickupChatPreset(order, driverId, preset, toPickupChatError, toPickupChatBusy) }
            }
        }
        // The error line shows only for non-blank text, because an empty string means no error.
        if (toPickupChatError.value.isNotBlank()) Text(toPickupChatError.value, color = MaterialTheme.colorScheme.error)
        // Closing does not cancel a send already launched on the caller's scope.
        RideButton(t(language, "back"), "pickup_chat_close", onClick = onClose)
    }
}

/**
 * One entry per cancel reason of the phase. Before the arrival the helpers that mark the arrival
 * first where the server asks for it; at the pickup the plain ones; during the ride the breakdown.
 */
@Composable
internal fun RideCancelOverlay(
    language: AppLanguage,
    order: DriverIncomingOrder,
    phase: String,
    driverId: String,
    scope: CoroutineScope,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    toPickupCancelError: MutableState<String?>,
    toPickupChatError: MutableState<String>,
    toPickupChatBusy: MutableState<Boolean>,
    toPickupChatOpen: MutableState<Boolean>,
    onClearIncomingOrder: () -> Unit,
    onClose: () -> Unit,
) {
    // Local to this overlay. It disables every reason button while one cancel is running.
    val busy = remember { mutableStateOf(false) }
    val id = order.id
    val clear = onClearIncomingOrder
    // The reasons that appear both before and at the arrival share one lambda each.
    val paysafe: suspend () -> Unit = {
        cancelPickupPaysafeScam(
            order, driverId, clear, id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs,
            toPickupChatError, toPickupChatBusy, toPickupChatOpen,
        )
    }
    val forever: suspend () -> Unit = {
        cancelPickupBlockForever(id, driverId, id, clear, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
    }
    val fraud: suspend () -> Unit = {
        cancelPickupFraudSuspect(id, driverId, id, clear, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
    }
    val passengerRequested: suspend () -> Unit = {
        cancelPickupPassengerRequested(order, driverId, id, phasePrefs, localOrderPhase, localOrderPhaseOrderId, toPickupCancelError)
    }
    // The phase string picks the list. "IN_PROGRESS" offers only vehicle_breakdown.
    // "ARRIVED_PICKUP" offers seven reasons. Any other value, an unknown or empty one included,
    // offers the same seven, with the arrived-fallback helpers for no_show and block_12h and the
    // before-arrival breakdown helper.
    val entries: List<Pair<String, suspend () -> Unit>> = when (phase) {
        "IN_PROGRESS" -> listOf(
            "vehicle_breakdown" to {
                cancelFromPickupAndClear(id, driverId, clear, id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
        )
        "ARRIVED_PICKUP" -> listOf(
            "no_show" to {
                cancelPickupNoShow(order, driverId, clear, id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
            "block_12h" to {
                cancelPickupBlock12h(order, driverId, clear, id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
            "block_forever" to forever,
            "fraud_suspect" to fraud,
            "vehicle_breakdown" to {
                cancelPickupVehicleBreakdownAtPickup(id, driverId, id, clear, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
            "passenger_requested" to passengerRequested,
            "paysafe_scam" to paysafe,
        )
        else -> listOf(
            "no_show" to {
                cancelNoShowWithArrivedFallback(order, driverId, clear, id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
            "block_12h" to {
                cancelPickupBlock12hWithArrivedFallback(id, driverId, clear, id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
            "block_forever" to forever,
            "fraud_suspect" to fraud,
            "vehicle_breakdown" to {
                cancelPickupVehicleBreakdownBeforeArrival(id, driverId, id, clear, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs, toPickupCancelError)
            },
            "passenger_requested" to passengerRequested,
            "paysafe_scam" to paysafe,
        )
    }
    // Every reason key used in entries must have a label here, because the buttons read them with
    // getValue, which throws on a missing key.
    val labels = mapOf(
        "no_show" to "Zákazník nepřišel",
        "block_12h" to "Špatné chování (blokace 12 h)",
        "block_forever" to "Špatné chování (trvalá blokace)",
        "fraud_suspect" to "Podezření na podvod",
        "vehicle_breakdown" to "Porucha vozidla",
        "passenger_requested" to "Cestující požádal o zrušení",
        "paysafe_scam" to "Podvod (Paysafe)",
    )
    DriverOverlayCard("ride_cancel") {
        Text("Zrušit jízdu", style = MaterialTheme.typography.titleMedium)
        // Buttons appear in the order of the chosen entries list, tagged ride_cancel_<reason>.
        entries.forEach { (reason, cancel) ->
            RideButton(labels.getValue(reason), "ride_cancel_$reason", !busy.value) {
                busy.value = true
                // Both error states are cleared before launch, so only the new attempt's message
                // can show. The chat error matters because the paysafe helper reports through the
                // chat states.
                toPickupCancelError.value = null
                toPickupChatError.value = ""
                scope.launch {
                    cancel()
                    // Busy is released only after the helper returns.
                    busy.value = false
                }
            }
        }
        (toPickupCancelError.value ?: toPickupChatError.value.ifBlank { null })?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("ride_cancel_error"))
        }
        RideButton(t(language, "back"), "ride_cancel_close", onClick = onClose)
    }
}

/**
 * START asks whether the payment was taken before the ride; FINISH takes the passenger's
 * rating and the cash or QR method (a card order pays through the gateway) and completes the ride.
 */
@Composable
internal fun RidePaymentOverlay(
    language: AppLanguage,
    paymentContext: RidePaymentContext,
    order: DriverIncomingOrder,
    driverId: String,
    scope: CoroutineScope,
    phasePrefs: SharedPreferences,
    localOrderPhaseOrderId: MutableState<String?>,
    localOrderPhase: MutableState<String?>,
    localArrivedAtMs: MutableState<Long>,
    waitingReadyAtMs: MutableState<Long>,
    paymentCollectedAtPickup: MutableState<Boolean>,
    selectedCashOrQrMethod: MutableState<String>,
    passengerRatingValue: MutableState<Int>,
    passengerRatingError: MutableState<String?>,
    passengerRatingOpen: MutableState<Boolean>,
    onClearIncomingOrder: () -> Unit,
    onNoAppInvoiceReady: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Local busy flag shared by the START and FINISH buttons.
    val busy = remember { mutableStateOf(false) }
    // Wraps a helper so busy stays set from the click until the helper returns.
    val act: (suspend () -> Unit) -> Unit = { action ->
        busy.value = true
        scope.launch {
            action()
            busy.value = false
        }
    }
    // For example, a price of 250 shows "250 Kč"; an order without a price shows "Cena nezadaná".
    val price = order.priceCzk?.let { "$it Kč" } ?: "Cena nezadaná"
    DriverOverlayCard("ride_payment") {
        when (paymentContext) {
            RidePaymentContext.START -> {
                Text("Byla platba přijata před jízdou?", style = MaterialTheme.typography.titleMedium)
                Text("$price · ${incomingPaymentLabel(order.paymentPreference)}")
                // Both START answers call onClose inside the launched coroutine, so the card
                // closes only after the helper returns.
                RideButton("Ano, zaplaceno", "ride_start_paid", !busy.value) {
                    act {
                        startRideWithPaymentCollected(order, driverId, paymentCollectedAtPickup, order.id, phasePrefs, localOrderPhase, localOrderPhaseOrderId)
                        onClose()
                    }
                }
                RideButton("Ne, zaplatí v cíli", "ride_start_pending", !busy.value) {
                    act {
                        startRideWithPaymentPending(order, driverId, paymentCollectedAtPickup, order.id, phasePrefs, localOrderPhase, localOrderPhaseOrderId)
                        onClose()
                    }
                }
            }
            RidePaymentContext.FINISH -> {
                Text("Dokončení jízdy", style = MaterialTheme.typography.titleMedium)
                // The suffix appears only when the payment was recorded as taken at the pickup.
                Text(price + if (paymentCollectedAtPickup.value) " · zaplaceno předem" else "")
                Text("Hodnocení cestujícího", fontWeight = FontWeight.SemiBold)
                // Five equal buttons. Stars up to the current value are filled, so a value of 3
                // shows ★★★☆☆, and a tap sets the value to that button's number.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (1..5).forEach { n ->
                        Button({ passengerRatingValue.value = n }, Modifier.weight(1f).testTag("ride_rating_$n"), contentPadding = PaddingValues(0.dp)) {
                            Text(if (n <= passengerRatingValue.value) "★" else "☆")
                        }
                    }
                }
                // Cash and QR choices are hidden for card_gateway orders; letter case and
                // surrounding spaces are ignored in the check.
                if (order.paymentPreference?.trim()?.lowercase() != "card_gateway") {
                    listOf("cash" to "Hotovost", "qr" to t(language, "qr_payment")).forEach { (method, label) ->
                        val chosen = paymentOutcomeMode(order.paymentPreference, selectedCashOrQrMethod.value, false).startsWith(method)
                        RideButton((if (chosen) "● " else "") + label, "ride_pay_$method") { selectedCashOrQrMethod.value = method }
                    }
                }
                RideButton("Dokončit jízdu", "ride_finish_submit", !busy.value) {
                    act {
                        // A missing price is passed as 0. Rating, payment and phase states all go
                        // to completeRideOutcome, which also gets the callbacks for clearing the
                        // order and for a no-app invoice.
                        completeRideOutcome(
                            order, driverId, "", order.priceCzk ?: 0, selectedCashOrQrMethod, paymentCollectedAtPickup,
                            passengerRatingValue, onClearIncomingOrder, onNoAppInvoiceReady, passengerRatingError, passengerRatingOpen,
                            order.id, phasePrefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs,
                        )
                    }
                }
                passengerRatingError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("ride_finish_error")) }
            }
        }
        // The back button appears in both contexts and does not cancel a running helper.
        RideButton(t(language, "back"), "ride_payment_close", onClick = onClose)
    }
}

/**
 * The dropoff and the stops, each with address suggestions and a map pick, proposed to the
 * passenger with proposeDriverRouteChange.
 */
@Composable
internal fun RouteChangeOverlay(
    language: AppLanguage,
    order: DriverIncomingOrder,
    driverId: String,
    driverLat: Double,
    driverLon: Double,
    scope: CoroutineScope,
    dropoff: MutableState<RouteEditDraftStop>,
    stops: MutableState<List<RouteEditDraftStop>>,
    success: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // editing names the field whose suggestions are shown, and picking names the field whose map
    // is open; at most one of each at a time.
    val editing = remember { mutableStateOf<DriverRouteChangeOverlay.FieldTarget?>(null) }
    val picking = remember { mutableStateOf<DriverRouteChangeOverlay.FieldTarget?>(null) }
    val suggestions = remember { mutableStateOf(emptyList<AddressSuggestionApi>()) }
    // Returns null for a stop index that no longer exists, for example after a removal.
    fun rowOf(target: DriverRouteChangeOverlay.FieldTarget) =
        if (target.type == "dropoff") dropoff.value else stops.value.getOrNull(target.index)
    // Stops are replaced by index. An index outside the list matches nothing and leaves the list
    // unchanged.
    fun setRow(target: DriverRouteChangeOverlay.FieldTarget, row: RouteEditDraftStop) {
        if (target.type == "dropoff") dropoff.value = row
        else stops.value = stops.value.mapIndexed { i, s -> if (i == target.index) row else s }
    }
    // The label of the field being edited, or an empty string when no field is being edited.
    val query = editing.value?.let { rowOf(it)?.label }.orEmpty()
    // Each keystroke changes query and restarts this effect, cancelling the pending 300 ms delay,
    // so suggestions are fetched only after typing pauses.
    LaunchedEffect(editing.value, query) {
        suggestions.value = emptyList()
        if (editing.value == null) return@LaunchedEffect
        delay(300)
        // A failed lookup gives no suggestions instead of an error.
        val found = runCatching { fetchAddressSuggestions(query, driverLat, driverLon) }.getOrDefault(emptyList())
        // Prevents a lookup that was superseded while running from overwriting newer suggestions.
        ensureActive()
        suggestions.value = found
    }

    @Composable
    fun AddressRow(target: DriverRouteChangeOverlay.FieldTarget, title: String, tag: String) {
        // A target whose row no longer exists draws nothing.
        val row = rowOf(target) ?: return
        // Typing replaces the row with a label-only stop, dropping its coordinates, and makes this
        // field the one being edited.
        OutlinedTextField(
            row.label, { setRow(target, RouteEditDraftStop(it)); editing.value = target },
            Modifier.fillMaxWidth().testTag(tag), label = { Text(title) }, singleLine = true,
        )
        if (editing.value == target) {
            suggestions.value.forEachIndexed { i, s ->
                RideButton(s.label, "${tag}_suggestion_$i") {
                    // The suggestion's position pair is stored as lat then lon. A suggestion
                    // without a position leaves both coordinates null.
                    setRow(target, RouteEditDraftStop(s.label, s.position?.first, s.position?.second))
                    editing.value = null
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Opening the map hides this field's suggestions.
            FlatButton("Vybrat na mapě", { picking.value = target; editing.value = null }, Modifier.testTag("${tag}_map"))
            if (target.type == "stop") {
                FlatButton("Odebrat", {
                    // Removal shifts the later stops down one index, so editing and picking are
                    // cleared rather than left on a shifted row.
                    stops.value = stops.value.filterIndexed { i, _ -> i != target.index }
                    editing.value = null
                    picking.value = null
                }, Modifier.testTag("${tag}_remove"))
            }
        }
        if (picking.value == target) {
            // A map pick stores the label and the point's coordinates in this row.
            RouteChangeMapPicker(row, driverLat, driverLon) { label, point -> setRow(target, RouteEditDraftStop(label, point.first, point.second)) }
        }
    }

    DriverOverlayCard("route_change") {
        Text("Změnit trasu", style = MaterialTheme.typography.titleMedium)
        // Stops are listed first, numbered from 1, and the dropoff comes last.
        stops.value.indices.forEach { i -> AddressRow(DriverRouteChangeOverlay.FieldTarget("stop", i), "Zastávka ${i + 1}", "route_change_stop_$i") }
        // Appends an empty stop with no coordinates.
        RideButton("Přidat zastávku", "route_change_add_stop") { stops.value = stops.value + RouteEditDraftStop("") }
        AddressRow(DriverRouteChangeOverlay.FieldTarget("dropoff"), "Cíl", "route_change_dropoff")
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("route_change_error"))
        // The proposal sends the trimmed dropoff label together with the draft states. The helper
        // receives busy, error, success and menuOpen to report its outcome.
        RideButton("Odeslat návrh", "route_change_submit", !busy.value) {
            busy.value = true
            error.value = ""
            scope.launch {
                proposeDriverRouteChange(order, driverId, dropoff.value.label.trim(), dropoff, stops, success, menuOpen, error, busy)
            }
        }
        // Back closes only the menu; the draft states stay as they were.
        RideButton(t(language, "back"), "route_change_close") { menuOpen.value = false }
    }
}

/** A small map: a tap moves the marker there and names the point (coordinates first, then the address). */
@Composable
private fun RouteChangeMapPicker(
    row: RouteEditDraftStop,
    driverLat: Double,
    driverLon: Double,
    onPointChanged: (String, Pair<Double, Double>) -> Unit,
) {
    // Passed to the tap overlay, which names the picked point from inside a coroutine.
    val scope = rememberCoroutineScope()
    // Holds the marker created in the factory so the update block can reach it.
    val picker = remember { mutableStateOf<DriverRouteChangeMapPickerOverlay.PickerState?>(null) }
    AndroidView(
        factory = { context ->
            Configuration.getInstance().userAgentValue = context.packageName
            MapView(context).apply {
                setTileSource(apiTileSource())
                setMultiTouchControls(true)
                controller.setZoom(15.0)
                // Centred on the row's point, or on the driver's position when either coordinate
                // is missing. This runs only once, when the view is created.
                controller.setCenter(GeoPoint(row.lat ?: driverLat, row.lon ?: driverLon))
                val marker = Marker(this).apply {
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // Invisible until the row has coordinates.
                    alpha = 0f
                }
                overlays.add(marker)
                overlays.add(DriverRouteChangeMapPickerTapOverlay(marker, onPointChanged, scope))
                // Until this is set, the update block returns without doing anything.
                picker.value = DriverRouteChangeMapPickerOverlay.PickerState(marker)
            }
        },
        modifier = Modifier.fillMaxWidth().height(220.dp).testTag("route_change_map"),
        update = { map ->
            val marker = picker.value?.marker ?: return@AndroidView
            if (row.lat != null && row.lon != null) {
                // Runs on each recomposition that has both coordinates. It moves the marker, makes
                // it visible, and redraws the map.
                marker.position = GeoPoint(row.lat, row.lon)
                marker.alpha = 1f
                map.invalidate()
            }
        },
    )
}

/** The invoice link of a no-app customer's ride (API base + path) and a share action. */
@Composable
internal fun NoAppInvoiceShareOverlay(language: AppLanguage, invoicePath: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // The base and the path are joined as they are, with no separator added between them.
    val link = apiBaseUrl() + invoicePath
    DriverOverlayCard("no_app_invoice") {
        Text("Faktura", style = MaterialTheme.typography.titleMedium)
        Text(link, modifier = Modifier.testTag("no_app_invoice_link"))
        RideButton(t(language, "qr_invoice"), "no_app_invoice_share") {
            // Shares the link as plain text through the system chooser, with no chooser title.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            context.startActivity(Intent.createChooser(send, null))
        }
        RideButton(t(language, "back"), "no_app_invoice_close", onClick = onClose)
    }
}
