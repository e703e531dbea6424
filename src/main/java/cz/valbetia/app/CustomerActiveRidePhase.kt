/*
 * Shows a customer's ride screen in one of two modes, chosen by whether trackedOrderState holds an
 * order. Before an order exists, prices are derived from the route preview distance, and
 * submitting takes two steps: the order button freezes the choices into pendingSubmission, and
 * "Potvrdit" sends them with createCustomerOrder, whose success fills trackedOrderState. Once an
 * order id is present, a keyed LaunchedEffect polls the active order and its chat, and the status
 * it returns picks between the route change block, the review form, the new-ride button and the
 * chat. Each piece of state is remembered here, and the suspend helpers below receive the
 * MutableState objects they update.
 */
package cz.valbetia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The pause between polling rounds; the delay comes after both fetches, so one round lasts 5 s
 * plus the time the fetches take.
 */
private const val CUSTOMER_ORDER_POLL_INTERVAL_MS = 5_000L

/**
 * List order is display order, and the first entry is the default selection; each id is compared
 * against the available categories and sent as serviceCategory, and entries without
 * priceMultiplier use the class default.
 */
private val customerQuickCategories = listOf(
    QuickCategoryItem("cokoli", "Cokoli", "Nejbližší volný vůz"),
    QuickCategoryItem("basic", "Basic", "Běžný vůz"),
    QuickCategoryItem("eko", "Eko", "Elektro nebo hybrid"),
    QuickCategoryItem("komfort3", "Komfort 3", "Pohodlný vůz do 3 osob", priceMultiplier = 1.2),
    QuickCategoryItem("komfort5", "Komfort 5", "Prostorný vůz do 5 osob", priceMultiplier = 1.4),
    QuickCategoryItem("business", "Business", "Vůz vyšší třídy", priceMultiplier = 1.6),
)

/**
 * Without an order: category, price, payment, driver preferences and driver, confirmed before
 * createCustomerOrder. With one: its polled status, route change decision, chat and the review.
 */
@Composable
internal fun CustomerActiveRidePhase(
    language: AppLanguage,
    userId: String,
    addressRows: List<CustomerAddressDraftRow>,
    activeOrder: CustomerActiveOrderApi?,
    onReset: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition, including pending submits, chat sends and review sends.
    val scope = rememberCoroutineScope()
    // The remember has no key, so only the first activeOrder is read; after that the tracked order
    // changes only through polling, a successful submit or the review helper. arrivedPickupAtMs
    // starts at 0, meaning not yet seen.
    val trackedOrderState = remember { mutableStateOf(activeOrder?.toTrackedOrder(0L)) }
    // Empty until the preview loads or when it fails; routeKm is then 0 and the distance line is
    // hidden.
    val routePoints = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    // A non-null proposal shows the accept/reject block; every successful poll overwrites it, so a
    // null from the server removes the block.
    val pendingRouteProposal = remember { mutableStateOf(activeOrder?.routeChangeProposal) }
    val routeProposalError = remember { mutableStateOf("") }
    val routeProposalBusy = remember { mutableStateOf(false) }
    val selectedCategory = remember { mutableStateOf(customerQuickCategories.first()) }
    // An empty set means availability is unknown, and then every category stays selectable.
    val availableCategories = remember { mutableStateOf<Set<String>>(emptySet()) }
    val paymentMode = remember { mutableStateOf(CustomerPaymentMode.CASH) }
    val driverPrefsEnabled = remember { mutableStateOf(false) }
    val driverPrefs = remember { mutableStateOf(CustomerDriverPrefsDraft()) }
    val favorites = remember { mutableStateOf<List<CustomerFavoriteDriverItem>>(emptyList()) }
    // The "any" target carries no driverId, so the order is sent with requestedDriverId null.
    val favoriteTarget = remember { mutableStateOf(FavoriteTarget("any")) }
    // Null means the order button is shown; non-null means the confirmation step with the frozen
    // choices is shown.
    val pendingSubmission = remember { mutableStateOf<PendingCustomerSubmission?>(null) }
    val orderBusy = remember { mutableStateOf(false) }
    val successMessageState = remember { mutableStateOf<String?>(null) }
    val submitErrorState = remember { mutableStateOf<String?>(null) }
    val messagesState = remember { mutableStateOf<List<OrderChatMessage>>(emptyList()) }
    val draftState = remember { mutableStateOf("") }
    val imageDataUrlState = remember { mutableStateOf<String?>(null) }
    val chatErrorState = remember { mutableStateOf<String?>(null) }
    val chatBusyState = remember { mutableStateOf(false) }
    // Stored as a float but compared through toInt, so the default of 5 fills all five stars.
    val ratingState = remember { mutableStateOf(5f) }
    val addFavoriteState = remember { mutableStateOf(false) }
    val reviewReasonState = remember { mutableStateOf("") }
    val reviewErrorState = remember { mutableStateOf<String?>(null) }
    val reviewBusyState = remember { mutableStateOf(false) }

    val trackedOrder = trackedOrderState.value
    // Recomputed on every recomposition from the current route points, so prices follow the latest
    // route preview.
    val routeKm = routeDistanceKm(routePoints.value)
    // Base fare is the larger of 200 and 30 per km, then scaled by both multipliers and rounded.
    // E.g. 10 km gives 300, and Komfort 3 at 1.2 with a demand multiplier of 1.0 gives 360; a 5 km
    // route gives 150, so the 200 floor applies.
    fun priceOf(item: QuickCategoryItem): Int =
        (maxOf(200.0, routeKm * 30.0) * item.priceMultiplier * item.demandMultiplier).roundToInt()

    // Reruns whenever the row list changes; rows without a position are skipped, and any failure
    // yields an empty route.
    LaunchedEffect(addressRows) {
        routePoints.value = runCatching {
            fetchMultiPointRoutePreview(addressRows.mapNotNull { it.position })
        }.getOrDefault(emptyList())
    }
    // Keyed only on userId, so the category check uses the pickup position at first composition;
    // if the pickup has no position yet, the set stays empty and every category remains
    // selectable.
    LaunchedEffect(userId) {
        addressRows.firstOrNull()?.position?.let { (lat, lon) ->
            availableCategories.value = runCatching { fetchCustomerAvailableCategories(lat, lon) }.getOrDefault(emptySet())
        }
        favorites.value = runCatching { fetchCustomerFavoriteDrivers(userId) }.getOrDefault(emptyList())
    }
    // Starts when an order id appears, restarts when the id changes, and is cancelled when there
    // is no order; the loop itself never ends on its own, only through cancellation.
    LaunchedEffect(trackedOrder?.orderId) {
        val orderId = trackedOrder?.orderId ?: return@LaunchedEffect
        while (true) {
            // The order is looked up by user, not by order id; a failure or a null result leaves
            // the tracked order and proposal unchanged for this round.
            runCatching { fetchCustomerActiveOrder(userId) }.getOrNull()?.let { order ->
                // The arrival time is taken when ARRIVED_PICKUP is first seen and kept afterwards.
                val arrivedAt = trackedOrderState.value?.arrivedPickupAtMs?.takeIf { it > 0L }
                    ?: if (order.status.trim().uppercase(Locale.ROOT) == "ARRIVED_PICKUP") System.currentTimeMillis() else 0L
                // The whole tracked order is replaced, so a new status can switch the branch shown
                // below; a different order id restarts this effect.
                trackedOrderState.value = order.toTrackedOrder(arrivedAt)
                pendingRouteProposal.value = order.routeChangeProposal
            }
            // A failed chat fetch keeps the messages already shown.
            runCatching { fetchOrderChat(orderId, userId, "passenger") }.onSuccess { messagesState.value = it }
            // The delay is also where cancellation stops the loop when the order id changes.
            delay(CUSTOMER_ORDER_POLL_INTERVAL_MS)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows with blank text appear as "?", e.g. "Main St → ?" while the destination is still
        // empty.
        Text(
            addressRows.joinToString(" → ") { it.text.ifBlank { "?" } },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Locale.US keeps a dot as the decimal separator; 12.345 km shows as "12.3".
        if (routePoints.value.isNotEmpty()) Text("Trasa: ${"%.1f".format(Locale.US, routeKm)} km", modifier = Modifier.testTag("customer_route_km"))
        successMessageState.value?.let { Text(it, modifier = Modifier.testTag("customer_order_message")) }
        submitErrorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("customer_order_error")) }

        if (trackedOrder == null) {
            Text("Kategorie", fontWeight = FontWeight.SemiBold)
            customerQuickCategories.forEach { item ->
                val unavailable = availableCategories.value.isNotEmpty() && item.id !in availableCategories.value
                Text(
                    text = (if (item == selectedCategory.value) "● " else "○ ") +
                        "${item.title} · ${priceOf(item)} Kč · ${item.note}" + (if (unavailable) " (nedostupné)" else ""),
                    modifier = Modifier.testTag("customer_category_${item.id}").clickable(enabled = !unavailable) { selectedCategory.value = item },
                )
            }
            Text("Platba", fontWeight = FontWeight.SemiBold)
            // Options follow the enum's declaration order.
            CustomerPaymentMode.entries.forEach { mode ->
                Text(
                    text = (if (mode == paymentMode.value) "● " else "○ ") + mode.label,
                    // Card payment is shown but cannot be chosen while its gateway is unavailable.
                    modifier = Modifier.testTag("customer_payment_${mode.name}").clickable(enabled = mode != CustomerPaymentMode.CARD) {
                        paymentMode.value = mode
                        // The selection event is sent in the background, and its failure is
                        // ignored without affecting the chosen mode.
                        scope.launch { runCatching { trackPaymentSelected(userId, mode) } }
                    },
                )
            }
            Text(
                text = (if (driverPrefsEnabled.value) "☑ " else "☐ ") + "Preference řidiče",
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("customer_driver_prefs_toggle").clickable { driverPrefsEnabled.value = !driverPrefsEnabled.value },
            )
            if (driverPrefsEnabled.value) {
                // The lambdas below copy from this snapshot, so each edit replaces the whole
                // draft.
                val prefs = driverPrefs.value
                OutlinedTextField(
                    value = prefs.language,
                    onValueChange = { driverPrefs.value = prefs.copy(language = it) },
                    label = { Text("Jazyk řidiče") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("customer_driver_prefs_language"),
                )
                Text(
                    text = "Sedadlo: ${if (prefs.seat == "rear") "vzadu" else "vpředu"}",
                    modifier = Modifier.testTag("customer_driver_prefs_seat").clickable {
                        // Any seat other than "rear" shows as front, and a click then sets "rear".
                        driverPrefs.value = prefs.copy(seat = if (prefs.seat == "rear") "front" else "rear")
                    },
                )
                // These three values are shown but cannot be edited here, so they are sent with
                // whatever the draft holds.
                Text("Úroveň jazyka: ${prefs.languageLevel} · min. hodnocení ${prefs.minAverageRating} · vůz: ${prefs.vehicleCategoryLocked}")
            }
            // "Kdokoli" always comes first, followed by the favorites in the order fetched; the
            // test tag uses the driverId, or the mode for "any".
            Text("Řidič", fontWeight = FontWeight.SemiBold)
            (listOf(FavoriteTarget("any") to "Kdokoli") + favorites.value.map { FavoriteTarget("favorite", it.driverId) to "${it.name} (${it.statusLabel})" })
                .forEach { (target, label) ->
                    Text(
                        text = (if (target == favoriteTarget.value) "● " else "○ ") + label,
                        modifier = Modifier.testTag("customer_favorite_target_${target.driverId ?: target.mode}").clickable { favoriteTarget.value = target },
                    )
                }
            // The first press only freezes the choices; nothing is sent until the confirmation.
            val submission = pendingSubmission.value
            if (submission == null) {
                FlatButton(
                    "Objednat · ${priceOf(selectedCategory.value)} Kč",
                    {
                        val prefs = driverPrefs.value
                        // Category, driver, preferences JSON and price are captured at this press,
                        // while the payment mode is not, so a payment change before confirming is
                        // still used.
                        pendingSubmission.value = PendingCustomerSubmission(
                            serviceCategory = selectedCategory.value.id,
                            requestedDriverId = favoriteTarget.value.driverId,
                            driverPrefs = if (!driverPrefsEnabled.value) null else JSONObject()
                                .put("language", prefs.language)
                                .put("languageLevel", prefs.languageLevel)
                                .put("seat", prefs.seat)
                                .put("minAverageRating", prefs.minAverageRating.toDouble())
                                .put("vehicleCategoryLocked", prefs.vehicleCategoryLocked),
                            priceCzk = priceOf(selectedCategory.value),
                        )
                    },
                    Modifier.fillMaxWidth().testTag("customer_order_button"),
                )
            } else {
                // The payment label is read live from paymentMode, not from the snapshot.
                Text("Potvrdit objednávku: ${submission.serviceCategory}, ${submission.priceCzk} Kč, ${paymentMode.value.label}")
                FlatButton(
                    "Potvrdit",
                    {
                        // Set before launching so the confirm button is disabled for the whole
                        // request.
                        orderBusy.value = true
                        scope.launch {
                            runCatching {
                                // passengerName is sent as null, and the rows go with their text
                                // and positions.
                                createCustomerOrder(
                                    passengerId = userId,
                                    passengerName = null,
                                    rows = addressRows,
                                    serviceCategory = submission.serviceCategory,
                                    paymentPreference = paymentMode.value.apiValue,
                                    priceCzk = submission.priceCzk,
                                    requestedDriverId = submission.requestedDriverId,
                                    driverPrefs = submission.driverPrefs,
                                )
                            }.onSuccess { result ->
                                trackedOrderState.value = CustomerTrackedOrder(result.orderId, "PENDING")
                                // The server's price is preferred; the locally computed one is
                                // shown only when the result has none.
                                successMessageState.value = "Objednávka odeslána · ${result.priceCzk ?: submission.priceCzk} Kč"
                                submitErrorState.value = null
                                // Recorded only after success, with the same category and the
                                // payment value sent in the order.
                                trackCustomerAnalyticsEvent(
                                    "customer_order_created",
                                    passengerId = userId,
                                    orderId = result.orderId,
                                    serviceCategory = submission.serviceCategory,
                                    paymentPreference = paymentMode.value.apiValue,
                                )
                            }.onFailure { error ->
                                submitErrorState.value = error.message ?: "Nepodařilo se odeslat objednávku."
                            }
                            // Runs after both success and failure: a failed submit returns to the
                            // order button with the error shown, and a successful one has already
                            // switched to the tracking branch.
                            pendingSubmission.value = null
                            orderBusy.value = false
                        }
                    },
                    Modifier.fillMaxWidth().testTag("customer_confirm_order_button"),
                    enabled = !orderBusy.value,
                )
                // Drops the snapshot and goes back to editing without sending anything.
                FlatButton("Změnit", { pendingSubmission.value = null }, Modifier.fillMaxWidth())
            }
            FlatButton(t(language, "back"), onReset, Modifier.fillMaxWidth().testTag("customer_active_back"))
        } else {
            // Comparisons use the trimmed upper-case status, while the raw status is what gets
            // displayed.
            val status = trackedOrder.status.trim().uppercase(Locale.ROOT)
            Text("Stav: ${trackedOrder.status}", modifier = Modifier.testTag("customer_order_status"))
            (trackedOrder.completedDriverName ?: trackedOrder.activeDriverId)?.let { Text("Řidič: $it") }
            // Shown only when the arrival time was recorded and the status is still
            // ARRIVED_PICKUP.
            if (trackedOrder.arrivedPickupAtMs > 0L && status == "ARRIVED_PICKUP") Text("Řidič čeká na místě vyzvednutí.")

            pendingRouteProposal.value?.let { proposal ->
                Text("Řidič navrhuje změnu trasy", fontWeight = FontWeight.SemiBold)
                proposal.stops.forEach { Text("Zastávka: ${it.label}") }
                Text("Nový cíl: ${proposal.dropoffLabel}")
                proposal.proposedPriceCzk?.let { Text("Nová cena: $it Kč") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlatButton(
                        "Přijmout",
                        {
                            // Both proposal buttons share this flag, so one press disables accept
                            // and reject together; the error is cleared before each attempt.
                            routeProposalBusy.value = true
                            routeProposalError.value = ""
                            scope.launch {
                                // Unlike the reject path, this also receives addressRows and
                                // routePoints along with the proposal.
                                approveRouteChange(
                                    trackedOrder, userId, addressRows, proposal, routePoints,
                                    pendingRouteProposal, routeProposalError, routeProposalBusy,
                                )
                            }
                        },
                        Modifier.testTag("customer_route_change_approve"),
                        enabled = !routeProposalBusy.value,
                    )
                    FlatButton(
                        "Odmítnout",
                        {
                            routeProposalBusy.value = true
                            routeProposalError.value = ""
                            scope.launch { rejectRouteChange(trackedOrder, userId, pendingRouteProposal, routeProposalError, routeProposalBusy) }
                        },
                        Modifier.testTag("customer_route_change_reject"),
                        enabled = !routeProposalBusy.value,
                    )
                }
            }
            if (routeProposalError.value.isNotBlank()) Text(routeProposalError.value, color = MaterialTheme.colorScheme.error)

            // The form disappears once a poll or the review helper reports
            // passengerDriverReviewSubmitted.
            if (status == "COMPLETED" && !trackedOrder.passengerDriverReviewSubmitted) {
                Text("Ohodnoťte řidiče", fontWeight = FontWeight.SemiBold)
                // Clicking star n sets the rating to n; a rating of 3 shows ★★★☆☆.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    (1..5).forEach { star ->
                        Text(
                            text = if (star <= ratingState.value.toInt()) "★" else "☆",
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.testTag("customer_review_star_$star").clickable { ratingState.value = star.toFloat() },
                        )
                    }
                }
                OutlinedTextField(
                    value = reviewReasonState.value,
                    onValueChange = { reviewReasonState.value = it },
                    label = { Text("Poznámka") },
                    modifier = Modifier.fillMaxWidth().testTag("customer_review_note"),
                )
                Text(
                    text = (if (addFavoriteState.value) "☑ " else "☐ ") + "Přidat řidiče do oblíbených",
                    modifier = Modifier.testTag("customer_review_add_favorite").clickable { addFavoriteState.value = !addFavoriteState.value },
                )
                FlatButton(
                    "Odeslat hodnocení",
                    {
                        // The previous error is cleared and the button disabled before the send
                        // starts.
                        reviewBusyState.value = true
                        reviewErrorState.value = null
                        scope.launch {
                            // The note is trimmed before sending; onReset and the tracked order
                            // state go along with the other states.
                            submitCustomerReview(
                                trackedOrder, userId, reviewReasonState.value.trim(), ratingState, addFavoriteState, onReset,
                                trackedOrderState, successMessageState, reviewReasonState, submitErrorState,
                                reviewErrorState, reviewBusyState,
                            )
                        }
                    },
                    Modifier.fillMaxWidth().testTag("customer_review_submit"),
                    enabled = !reviewBusyState.value,
                )
                reviewErrorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            } else if (status == "COMPLETED" || status.contains("CANCEL")) {
                // Reached for a completed ride whose review is done, or for any status containing
                // CANCEL, such as CANCELLED_BY_DRIVER.
                FlatButton("Nová jízda", onReset, Modifier.fillMaxWidth().testTag("customer_new_ride_button"))
            } else {
                // Every other status, PENDING included, shows the chat.
                Text("Chat s řidičem", fontWeight = FontWeight.SemiBold)
                // Only the role "passenger" is labelled as the user; any other sender role is
                // shown as the driver.
                messagesState.value.forEach { message ->
                    Text("${if (message.senderRole == "passenger") "Já" else "Řidič"}: ${message.text.orEmpty()}")
                }
                OutlinedTextField(
                    value = draftState.value,
                    onValueChange = { draftState.value = it },
                    label = { Text("Zpráva") },
                    modifier = Modifier.fillMaxWidth().testTag("customer_chat_input"),
                )
                FlatButton(
                    "Odeslat",
                    {
                        // Sending needs a non-blank draft, and the button stays disabled while a
                        // send is running.
                        chatBusyState.value = true
                        scope.launch {
                            // The trimmed draft is sent together with the current image data URL,
                            // which may be null.
                            sendCustomerChatMessage(
                                trackedOrder, userId, draftState.value.trim(), imageDataUrlState.value,
                                draftState, imageDataUrlState, messagesState, chatErrorState, chatBusyState,
                            )
                        }
                    },
                    Modifier.fillMaxWidth().testTag("customer_chat_send"),
                    enabled = !chatBusyState.value && draftState.value.isNotBlank(),
                )
                chatErrorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/**
 * Copies the API fields one to one; the arrival time comes from the caller because it is tracked
 * locally, not taken from the API object.
 */
private fun CustomerActiveOrderApi.toTrackedOrder(arrivedPickupAtMs: Long) = CustomerTrackedOrder(
    orderId = orderId,
    status = status,
    passengerDriverReviewSubmitted = passengerDriverReviewSubmitted,
    completedDriverName = completedDriverName,
    completedDriverId = completedDriverId,
    activeDriverId = activeDriverId,
    arrivedPickupAtMs = arrivedPickupAtMs,
)
