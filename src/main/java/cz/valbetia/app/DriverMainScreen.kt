/*
 * Composes the driver's whole working screen. It holds the position, the current order and every
 * ride-flow flag in remembered states, runs the loops that talk to the server, and turns the
 * current phase into the menu items and cards handed to DriverMainLayout. Data flows one way: the
 * heartbeat, order and chat loops and the location callbacks write the states, and each
 * recomposition derives offered, phase and the item lists from them. User actions launch helpers
 * in the composition scope that write back and usually refresh the order. An accepted order's
 * phase is the one kept in prefs under its id when present, otherwise the server's status. Named
 * cards follow driverOverlayName, while ride cards follow their own open flags, one at a time.
 */
package cz.valbetia.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Where the driver stands before the first fix is known. */
private const val DEFAULT_DRIVER_LAT = 50.0755
private const val DEFAULT_DRIVER_LON = 14.4378
/**
 * The default pickup radius in km when prefs hold none. The heartbeat sends it times 1000, so 5
 * becomes 5000.
 */
private const val DEFAULT_PICKUP_RADIUS_KM = 5
/**
 * The update interval for both the GPS listener and the fused request. The GPS registration also
 * passes a minimum distance of 0, so fixes are not filtered by movement.
 */
private const val LOCATION_INTERVAL_MS = 1_000L

/**
 * The driver's screen: owns the driver's state and feeds DriverMainLayout with the menu builders'
 * items and the overlays of DriverOverlayType.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun DriverMainScreen(
    language: AppLanguage,
    theme: AppThemeMode,
    appNav: AppNavMode,
    nativeDeviceId: MutableState<String>,
    currentRoute: MutableState<String>,
    activeUserId: MutableState<String>,
    activeUserName: MutableState<String>,
    activeUserRoleName: MutableState<String>,
    driverStatusName: MutableState<String>,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    sessionConflictMessage: String?,
    lastHandledNotificationNonce: MutableState<Long>,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (AppThemeMode) -> Unit,
    onNavChange: (AppNavMode) -> Unit,
) {
    val context = LocalContext.current
    // One prefs file holds the position, the radius, the foreground flag and the per-order phase_
    // and arrived_ keys.
    val prefs = remember { context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Parsed from the stored name on each recomposition; an unknown or empty name falls back to
    // OFFLINE.
    val status = DriverStatus.entries.firstOrNull { it.name == driverStatusName.value } ?: DriverStatus.OFFLINE
    // Null when the name matches no role, which leaves notificationCollector null.
    val activeUserRole = UserRole.entries.firstOrNull { it.name == activeUserRoleName.value }

    // Position (kept as Double bits) and pickup radius, kept in SESSION_PREFS_NAME.
    val driverLat = remember { mutableStateOf(Double.fromBits(prefs.getLong(KEY_SESSION_DRIVER_LAT_BITS, DEFAULT_DRIVER_LAT.toRawBits()))) }
    val driverLon = remember { mutableStateOf(Double.fromBits(prefs.getLong(KEY_SESSION_DRIVER_LON_BITS, DEFAULT_DRIVER_LON.toRawBits()))) }
    val driverBearingDeg = remember { mutableStateOf<Float?>(null) }
    val driverPickupRadiusKm = remember { mutableStateOf(prefs.getInt(KEY_SESSION_PICKUP_RADIUS_KM, DEFAULT_PICKUP_RADIUS_KM)) }
    // applyLocation's filter state, shared by both location sources.
    val latestLocationElapsedRealtimeNanos = remember { Ref.LongRef() }
    val lastFilteredAtMs = remember { Ref.LongRef() }
    // These Ref holders are not Compose state, so writing them never recomposes. Of
    // applyLocation's arguments, only driverLat, driverLon and driverBearingDeg can do that.
    val filteredLat = remember { Ref.DoubleRef() }
    val filteredLon = remember { Ref.DoubleRef() }
    val filteredBearingDeg = remember { Ref.ObjectRef<Float?>() }

    // Map and menus.
    val mapZoom = remember { mutableStateOf(15.0) }
    val centerMode = remember { mutableStateOf(MapCenterMode.DRIVER) }
    val radiusVisible = remember { mutableStateOf(true) }
    // Never below 0, because onTiltMinus clamps it; onTiltPlus has no upper limit.
    val navTiltLevel = remember { mutableStateOf(0) }
    val miniMode = remember { mutableStateOf(DriverMiniMode.SHIFT) }
    // Holds a DriverOverlayType name or null, and a name that matches no entry renders no card.
    val driverOverlayName = remember { mutableStateOf<String?>(null) }

    // Queue and the drivers around.
    val queueStatus = remember { mutableStateOf<DriverQueueStatusApi?>(null) }
    val visibleDrivers = remember { mutableStateOf(emptyList<VisibleDriverApi>()) }
    val queueCategoriesOpen = remember { mutableStateOf(false) }
    // Only the cokoli flag is edited on this screen.
    val queueCategories = remember { mutableStateOf(DriverQueueCategoryEnabledMap()) }
    val queueCategoriesError = remember { mutableStateOf<String?>(null) }
    val queueCategoriesSaving = remember { mutableStateOf(false) }

    // The order: offered, then the ride.
    val incomingOrder = remember { mutableStateOf<DriverIncomingOrder?>(null) }
    val incomingRouteMainId = remember { mutableStateOf("") }
    val incomingRoutePickupId = remember { mutableStateOf("") }
    val incomingRouteToPickupCoords = remember { mutableStateOf(emptyList<Pair<Double, Double>>()) }
    val incomingRouteMainCoords = remember { mutableStateOf(emptyList<Pair<Double, Double>>()) }
    // Filled through the notification collector, which receives these four states, and read by the
    // decline-reasons card.
    val pendingDeclineOrderId = remember { mutableStateOf("") }
    val pendingDeclinePickupDistanceKm = remember { mutableStateOf(0.0) }
    val pendingDeclineTotalTripKm = remember { mutableStateOf(0.0) }
    val pendingDeclineAuraKm = remember { mutableStateOf(0.0) }
    // A phase kept on the device and the order id it belongs to. phase uses it only when that id
    // matches the order in hand.
    val localOrderPhase = remember { mutableStateOf<String?>(null) }
    val localOrderPhaseOrderId = remember { mutableStateOf<String?>(null) }
    // The arrival time and the earliest start time, in epoch ms, where 0 means none.
    val localArrivedAtMs = remember { mutableStateOf(0L) }
    val waitingReadyAtMs = remember { mutableStateOf(0L) }
    // Arms the two-tap arrival: the first tap sets it, and the confirm clears it before the call.
    val arrivedConfirmActive = remember { mutableStateOf(false) }
    // Starts as idle and is replaced by the polled help state while an order is in hand.
    val helpSignalStateName = remember { mutableStateOf("idle") }
    // Counts taps on the help shield; the next field holds the ms after which the count starts
    // over at 1.
    val helpShieldArmCount = remember { mutableStateOf(0) }
    val helpShieldArmExpiresAt = remember { mutableStateOf(0L) }
    val toPickupChatError = remember { mutableStateOf("") }
    // The ride flow: chat, cancel, payment at the start and the finish, route change, the no-app invoice.
    val toPickupChatText = remember { mutableStateOf("") }
    val toPickupChatBusy = remember { mutableStateOf(false) }
    val toPickupChatOpen = remember { mutableStateOf(false) }
    // The order id with the message ids already seen for it; it stays null until that ride's first
    // chat read.
    val seenChatMessageIds = remember { mutableStateOf<Pair<String, Set<String>>?>(null) }
    val toPickupCancelError = remember { mutableStateOf<String?>(null) }
    val cancelOpen = remember { mutableStateOf(false) }
    val startPaymentOpen = remember { mutableStateOf(false) }
    val paymentCollectedAtPickup = remember { mutableStateOf(false) }
    // Empty means no method chosen, and clearOrder resets it.
    val selectedCashOrQrMethod = remember { mutableStateOf("") }
    // clearOrder resets this to 5.
    val passengerRatingValue = remember { mutableStateOf(5) }
    val passengerRatingError = remember { mutableStateOf<String?>(null) }
    val passengerRatingOpen = remember { mutableStateOf(false) }
    val finishConfirmActive = remember { mutableStateOf(false) }
    val routeChangeOpen = remember { mutableStateOf(false) }
    val routeChangeDropoff = remember { mutableStateOf(RouteEditDraftStop("")) }
    val routeChangeStops = remember { mutableStateOf(emptyList<RouteEditDraftStop>()) }
    val routeChangeSuccess = remember { mutableStateOf("") }
    val routeChangeError = remember { mutableStateOf("") }
    val routeChangeBusy = remember { mutableStateOf(false) }
    val noAppInvoicePath = remember { mutableStateOf("") }
    // Only the countdown effect below advances it.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // The three sums go to the shift mini actions as first, second and third.
    val shiftSummary = remember { mutableStateOf(Triple(0, 0, 0)) }
    val ridesTab = remember { mutableStateOf(RideStatsTab.RIDES_LIST) }

    // Reads driverStatusName at call time instead of the captured status. The long-running loops
    // below therefore pass the current status, not the one from the recomposition that started
    // them.
    suspend fun refreshOrder() = refreshIncomingOrder(
        activeUserId,
        DriverStatus.entries.firstOrNull { it.name == driverStatusName.value } ?: DriverStatus.OFFLINE,
        incomingOrder, incomingRouteMainId, incomingRoutePickupId, incomingRouteToPickupCoords, incomingRouteMainCoords,
        driverStatusName,
    )

    // Heartbeat, then the queue and the drivers around, while signed in.
    LaunchedEffect(activeUserId.value, status, driverPickupRadiusKm.value) {
        val driverId = activeUserId.value
        if (driverId.isBlank()) return@LaunchedEffect
        while (true) {
            runCatching { sendDriverHeartbeat(driverId, status, driverLat.value, driverLon.value, driverPickupRadiusKm.value * 1000) }
            runCatching { fetchDriverQueueStatus(driverId) }.onSuccess { queueStatus.value = it }
            runCatching { fetchVisibleDrivers(driverLat.value, driverLon.value, driverId) }.onSuccess { visibleDrivers.value = it }
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }
    // The offered order (or the ride in hand) is polled.
    LaunchedEffect(activeUserId.value) {
        if (activeUserId.value.isBlank()) return@LaunchedEffect
        while (true) {
            refreshOrder()
            // The help signal's state colours the shield while a ride is in hand.
            if (incomingOrder.value != null) {
                val help = runCatching { fetchDriverHelpSignalState(activeUserId.value) }
                // runCatching also catches CancellationException, so this rethrows it when the
                // effect was cancelled instead of writing state for a stale user.
                ensureActive()
                help.onSuccess { helpSignalStateName.value = it }
            }
            // Each new passenger message of the ride posts once while the chat is closed; the ride's
            // first read only marks what was already there.
            incomingOrder.value?.takeIf { it.status != "OFFERED" }?.let { ride ->
                val chat = runCatching { fetchOrderChat(ride.id, activeUserId.value) }
                ensureActive()
                chat.onSuccess { messages ->
                    val seen = seenChatMessageIds.value?.takeIf { it.first == ride.id }?.second
                    // Ids stored for another order count as none, so the first read of a new ride
                    // posts nothing.
                    if (seen != null && !toPickupChatOpen.value) {
                        messages.filter { it.senderRole != "driver" && it.id !in seen }.forEach { postDriverChatNotification(context, it) }
                    }
                    // Ids only accumulate, and messages read while the chat is open are marked
                    // too, so they never notify later. Example: a first read of {a, b} posts
                    // nothing; a next read of {a, b, c}, with c from the passenger and the chat
                    // closed, posts c once.
                    seenChatMessageIds.value = ride.id to seen.orEmpty() + messages.map { it.id }
                }
            }
            delay(ORDER_POLL_INTERVAL_MS)
        }
    }
    // Today's sums of the shift summary, on sign-in and after each ride.
    LaunchedEffect(activeUserId.value, incomingOrder.value == null) {
        if (activeUserId.value.isBlank()) return@LaunchedEffect
        val sums = runCatching { fetchShiftSummaryCzk(activeUserId.value) }
        ensureActive()
        sums.onSuccess { shiftSummary.value = it }
    }
    // Each position change rewrites prefs, and apply writes in the background.
    LaunchedEffect(driverLat.value, driverLon.value) {
        prefs.edit()
            .putLong(KEY_SESSION_DRIVER_LAT_BITS, driverLat.value.toRawBits())
            .putLong(KEY_SESSION_DRIVER_LON_BITS, driverLon.value.toRawBits())
            .apply()
    }

    // LocationManager's GPS and, where it can be had, the fused client feed applyLocation.
    DisposableEffect(activeUserId.value) {
        val manager = context.getSystemService(LocationManager::class.java)
        if (manager == null ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return@DisposableEffect EmptyLocationUpdatesDisposable
        }
        // The GPS listener and the fused last location both go through this, so every fix passes
        // the same filter state.
        val applyFix = { location: Location? ->
            applyLocation(
                latestLocationElapsedRealtimeNanos, lastFilteredAtMs, filteredLat, filteredLon, filteredBearingDeg,
                driverLat, driverLon, driverBearingDeg, location,
            )
        }
        val listener = LocationListener { applyFix(it) }
        // A failed GPS registration is swallowed, and the fused client is still tried.
        runCatching { manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0f, listener, Looper.getMainLooper()) }
        // Without a fused client, only the GPS listener is handed to the disposable.
        val fusedClient = runCatching { LocationServices.getFusedLocationProviderClient(context) }.getOrNull()
            ?: return@DisposableEffect LocationListenerDisposable(this, manager, listener)
        val callback = DriverLocationCallback(
            latestLocationElapsedRealtimeNanos, lastFilteredAtMs, filteredLat, filteredLon, filteredBearingDeg,
            driverLat, driverLon, driverBearingDeg,
        )
        // Both calls share one runCatching, so if the update request throws, the last known
        // location is never asked for.
        runCatching {
            fusedClient.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL_MS).build(), callback, Looper.getMainLooper(),
            )
            fusedClient.lastLocation.addOnSuccessListener(OnSuccessListenerWrapper(applyFix))
        }
        LocationUpdatesDisposable(this, fusedClient, callback, manager, listener)
    }
    val view = LocalView.current
    DisposableEffect(view) {
        // Keeps the display on while this screen is composed.
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Stores true on ON_START and false on ON_STOP; other events leave the flag alone.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                prefs.edit().putBoolean(KEY_SESSION_APP_FOREGROUND, event == Lifecycle.Event.ON_START).apply()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The running notification while on duty.
    DisposableEffect(status, language) {
        // onDispose runs before every rerun. A status or language change therefore cancels the
        // notification and posts it again, and switching to OFFLINE leaves it cancelled.
        if (status != DriverStatus.OFFLINE) postDriverRunningNotification(context, language, status)
        onDispose { NotificationManagerCompat.from(context).cancel(DRIVER_RUNNING_NOTIFICATION_ID) }
    }

    // Notification actions; the in-app decline takes the same way to DECLINE_REASONS.
    val notificationCollector = remember(activeUserRole) {
        activeUserRole?.let {
            AppRootNotificationCollector(
                it, scope, context, lastHandledNotificationNonce, activeUserId, currentRoute, incomingRouteToPickupCoords,
                incomingRouteMainCoords, pendingDeclineOrderId, pendingDeclinePickupDistanceKm, pendingDeclineTotalTripKm,
                driverPickupRadiusKm, pendingDeclineAuraKm, driverOverlayName,
            )
        }
    }
    LaunchedEffect(notificationCollector) {
        notificationCollector?.let { notificationLaunchActions.collect(it) }
    }

    // The other device was chosen, so this one signs out locally.
    LaunchedEffect(driverSessionLockSnapshot.value, sessionConflictMessage) {
        val lock = driverSessionLockSnapshot.value ?: return@LaunchedEffect
        // Signs out only when the lock names another device and no conflict message is being
        // shown.
        if (lock.activeDeviceId != nativeDeviceId.value && sessionConflictMessage == null) {
            resetDriverState(
                activeUserId.value, nativeDeviceId, activeUserId, activeUserName, activeUserRoleName, incomingOrder,
                pendingDeclineOrderId, pendingDeclineTotalTripKm, pendingDeclinePickupDistanceKm, pendingDeclineAuraKm,
                driverOverlayName, currentRoute,
            )
        }
    }

    val order = incomingOrder.value
    // Example for phase below: a server status of ACCEPTED with a kept ARRIVED_PICKUP for the same
    // id gives ARRIVED_PICKUP. A kept phase for another id gives the server's status, and an offer
    // always stays OFFERED.
    val offered = order?.takeIf { it.status == "OFFERED" }
    // The kept local phase leads the server's status once the order is the driver's.
    val phase = order?.let { if (it.status != "OFFERED" && localOrderPhaseOrderId.value == it.id) localOrderPhase.value ?: it.status else it.status }
    // A newly offered order opens INCOMING_ORDER (unless a reason is being chosen) and posts
    // its notification once.
    LaunchedEffect(offered?.id) {
        // Without an offer, only the offer card is closed; any other open card stays.
        if (offered == null) {
            if (driverOverlayName.value == DriverOverlayType.INCOMING_ORDER.name) driverOverlayName.value = null
            return@LaunchedEffect
        }
        // Runs once per distinct offered id, so recomposition does not post the notification
        // again.
        postIncomingOrderNotification(context, language, offered, activeUserId.value)
        // While a decline reason is being chosen, a new offer does not replace that card.
        if (driverOverlayName.value != DriverOverlayType.DECLINE_REASONS.name) driverOverlayName.value = DriverOverlayType.INCOMING_ORDER.name
    }

    // The kept phase of the driver's order (with its arrival time) brings the ride back.
    val restoreRide: (DriverIncomingOrder) -> Unit = { o ->
        prefs.getString("phase_${o.id}", null)?.let { kept ->
            localOrderPhase.value = kept
            localOrderPhaseOrderId.value = o.id
            localArrivedAtMs.value = prefs.getLong("arrived_${o.id}", 0L)
            // Example: an arrival kept at 1,000,000 ms allows the start at 1,002,000. With no kept
            // arrival the value is 0, which counts as ready at once.
            waitingReadyAtMs.value = if (localArrivedAtMs.value > 0L) localArrivedAtMs.value + 2_000L else 0L
        }
    }
    LaunchedEffect(order?.id) {
        // Restores only once per order: offers, and orders whose local phase is already loaded,
        // are skipped.
        order?.takeIf { it.status != "OFFERED" && localOrderPhaseOrderId.value != it.id }?.let(restoreRide)
    }
    // Closes only the ride cards' flags and leaves driverOverlayName as it is.
    val closeRideOverlays = {
        toPickupChatOpen.value = false
        cancelOpen.value = false
        startPaymentOpen.value = false
        passengerRatingOpen.value = false
        routeChangeOpen.value = false
    }
    // Resets the ride flags to their defaults and drops the order and its route lines locally. The
    // kept local phase stays, but phase ignores it for any other order id.
    val clearOrder = {
        closeRideOverlays()
        arrivedConfirmActive.value = false
        finishConfirmActive.value = false
        routeChangeSuccess.value = ""
        selectedCashOrQrMethod.value = ""
        passengerRatingValue.value = 5
        incomingOrder.value = null
        incomingRouteToPickupCoords.value = emptyList()
        incomingRouteMainCoords.value = emptyList()
    }
    // The ride cards go with the order in hand, whatever path removed it.
    LaunchedEffect(order?.id) { closeRideOverlays() }
    // The launch is allowed two seconds after the arrival.
    LaunchedEffect(phase, waitingReadyAtMs.value) {
        nowMs.value = System.currentTimeMillis()
        // Ticks every 250 ms while waiting at the pickup so the countdown redraws. A 2,000 ms wait
        // takes about eight ticks, and the loop ends once ready.
        while (phase == "ARRIVED_PICKUP" && nowMs.value < waitingReadyAtMs.value) {
            delay(250L)
            nowMs.value = System.currentTimeMillis()
        }
    }
    // The route is recalculated when the ride starts and whenever its stops or dropoff change.
    LaunchedEffect(order?.id, phase == "IN_PROGRESS", order?.stops, order?.dropoffLat, order?.dropoffLon) {
        val o = order?.takeIf { phase == "IN_PROGRESS" } ?: return@LaunchedEffect
        val recalc = runCatching { requestDriverRouteRecalc(o.id, activeUserId.value) }
        ensureActive()
        // The order is refreshed only after a successful recalculation.
        if (recalc.isSuccess) refreshOrder()
    }
    LaunchedEffect(routeChangeOpen.value) {
        // Clears the route-change card's name when its flag closes, because that branch renders
        // nothing while the flag is false.
        if (!routeChangeOpen.value && driverOverlayName.value == DriverOverlayType.ROUTE_CHANGE_MENU.name) driverOverlayName.value = null
    }

    // Runs in order: accept, cancel the offer's notification, keep ACCEPTED locally, then refresh.
    val acceptOrder: (DriverIncomingOrder) -> Unit = { accepted ->
        scope.launch {
            acceptIncomingOrder(accepted, activeUserId)
            NotificationManagerCompat.from(context).cancel(incomingOrderNotificationId(accepted.id))
            persistLocalPhase(accepted.id, prefs, localOrderPhase, localOrderPhaseOrderId, "ACCEPTED")
            refreshOrder()
        }
    }
    val declineOrder: (DriverIncomingOrder) -> Unit = { declined ->
        scope.launch {
            // Each tap emits the decline action with a fresh nanoTime nonce and opens nothing
            // itself. The collector receives driverOverlayName and the pending decline states.
            notificationCollector?.emit(NotificationLaunchAction(System.nanoTime(), NOTIF_ACTION_DECLINE, declined.id, activeUserId.value))
        }
    }
    // The order id is read before launching, so the reason goes to the offer shown when the button
    // was tapped. The decline call is made only while that offer is still in hand. The reason is
    // sent anyway, with any failure swallowed, and the card closes either way.
    val chooseDeclineReason: (NativeDeclineReasonOption) -> Unit = { option ->
        val orderId = pendingDeclineOrderId.value
        scope.launch {
            // The decline goes first; its reason follows.
            incomingOrder.value?.takeIf { it.id == orderId && it.status == "OFFERED" }?.let { declineIncomingOrder(it, activeUserId) }
            runCatching { sendDeclineReason(orderId, activeUserId.value, option.label) }
            driverOverlayName.value = null
            refreshOrder()
        }
    }
    val logout: () -> Unit = {
        scope.launch {
            releaseDriverSessionAndReset(
                activeUserId.value, nativeDeviceId, driverOverlayName, activeUserId, activeUserName, activeUserRoleName,
                incomingOrder, pendingDeclineOrderId, pendingDeclineTotalTripKm, pendingDeclinePickupDistanceKm,
                pendingDeclineAuraKm, currentRoute,
            )
        }
    }
    // Clamped at 0, so decreasing from 0 stays at 0, and each value is saved to prefs at once.
    val setRadius: (Int) -> Unit = { km ->
        driverPickupRadiusKm.value = km.coerceAtLeast(0)
        prefs.edit().putInt(KEY_SESSION_PICKUP_RADIUS_KM, driverPickupRadiusKm.value).apply()
    }

    // AURA is offered only without an order, and the route modes only with one.
    val availableCenterModes = if (order == null) {
        listOf(MapCenterMode.DRIVER, MapCenterMode.AURA, MapCenterMode.NAVIGATION, MapCenterMode.FREE)
    } else {
        listOf(MapCenterMode.DRIVER, MapCenterMode.NAVIGATION, MapCenterMode.CURRENT_ROUTE, MapCenterMode.FULL_ROUTE, MapCenterMode.FREE)
    }
    val onCenterModeChange: (MapCenterMode, Double) -> Unit = { mode, zoom ->
        centerMode.value = mode
        mapZoom.value = zoom
    }
    val onTiltPlus = { navTiltLevel.value += 1 }
    val onTiltMinus = { navTiltLevel.value = (navTiltLevel.value - 1).coerceAtLeast(0) }
    val centerBackground = MaterialTheme.colorScheme.surfaceContainerHigh
    // Only the ACCEPTED phase gets the to-pickup top items. No order, an offer, waiting and the
    // ride itself all get the default quick actions.
    val topMenuItems = if (order != null && phase == "ACCEPTED") {
        buildDriverToPickupTopItems(
            language, order, centerMode.value, mapZoom.value, availableCenterModes, centerBackground,
            helpSignalStateName.value, helpShieldArmCount.value, helpShieldArmExpiresAt.value, activeUserId.value,
            onCenterModeChange = onCenterModeChange,
            onOpenPickupNavigation = {
                order.pickupLat?.let { lat -> order.pickupLon?.let { lon -> openPickupNavigation(context, appNav, lat, lon) } }
            },
            onToggleHelpSignal = { request ->
                scope.launch {
                    toPickupHelpSignal(activeUserId.value, request, helpSignalStateName, helpShieldArmCount, helpShieldArmExpiresAt, toPickupChatError)
                }
            },
            onArmHelpShield = {
                // Three taps within 5 s each ask for help.
                val now = System.currentTimeMillis()
                helpShieldArmCount.value = if (helpShieldArmExpiresAt.value > now) helpShieldArmCount.value + 1 else 1
                helpShieldArmExpiresAt.value = now + 5_000L
                if (helpShieldArmCount.value >= 3) {
                    // Example: taps at 0 s, 3 s and 6 s reach a count of 3 and send the request,
                    // while a later tap at 12 s starts again from 1.
                    scope.launch {
                        requestToPickupHelp(activeUserId.value, helpSignalStateName, helpShieldArmCount, helpShieldArmExpiresAt, toPickupChatError)
                    }
                }
            },
        )
    } else {
        buildDriverDefaultQuickActions(
            language, centerMode.value, mapZoom.value, availableCenterModes, centerBackground,
            isIdleWaitingOrders = order == null,
            status = status,
            statusLabel = "${statusLabel(status, language)}\n${t(language, "status_click_cycle")}",
            statusBackground = when (status) {
                // The when covers every DriverStatus entry, so a new entry fails to compile until
                // it gets a colour.
                DriverStatus.AVAILABLE -> Color(0xFF16A34A)
                DriverStatus.BUSY -> Color(0xFFF59E0B)
                DriverStatus.OFFLINE -> Color(0xFF64748B)
            },
            onCenterModeChange = onCenterModeChange,
            onStatusChange = { driverStatusName.value = it.name },
            onRecoverRide = {
                closeRideOverlays()
                driverOverlayName.value = null
                order?.let(restoreRide)
            },
            onOpenQrMenu = { driverOverlayName.value = DriverOverlayType.QR_MENU.name },
            onOpenSettings = { driverOverlayName.value = DriverOverlayType.SETTINGS_MENU.name },
            onTiltPlus = onTiltPlus,
            onTiltMinus = onTiltMinus,
        )
    }
    // Clears the previous cancel error before the card opens.
    val openCancel = {
        toPickupCancelError.value = null
        cancelOpen.value = true
    }
    val toPickupBottomItems = if (phase == "ACCEPTED") {
        // Arrival takes two taps: the first arms the confirm, and the second clears it and marks
        // the arrival.
        buildDriverToPickupBottomItems(
            order, activeUserId.value, arrivedConfirmActive.value, false,
            onArmArrivedConfirm = { arrivedConfirmActive.value = true },
            onConfirmArrived = {
                arrivedConfirmActive.value = false
                order?.let {
                    scope.launch {
                        markArrivedAtPickup(
                            it.id, activeUserId.value, prefs, localArrivedAtMs, waitingReadyAtMs, it.id, localOrderPhase, localOrderPhaseOrderId,
                        )
                    }
                }
            },
            onOpenChat = { toPickupChatOpen.value = true },
            onOpenCancel = openCancel,
        )
    } else emptyList()
    // The ready flag and the remaining ms go to the items, and the remaining value turns negative
    // once ready.
    val waitingBottomItems = if (phase == "ARRIVED_PICKUP") {
        buildDriverWaitingBottomItems(
            order, activeUserId.value, nowMs.value >= waitingReadyAtMs.value, waitingReadyAtMs.value - nowMs.value,
            onLaunchRide = {
                // A card order is paid through the gateway: no question about the payment.
                order?.takeIf { it.paymentPreference?.trim()?.lowercase() == "card_gateway" }?.let {
                    // Any other payment preference opens the start-payment card instead.
                    scope.launch { startRideAndPersist(it, activeUserId.value, paymentCollectedAtPickup, it.id, prefs, localOrderPhase, localOrderPhaseOrderId) }
                } ?: run { startPaymentOpen.value = true }
            },
            onOpenChat = { toPickupChatOpen.value = true },
            onOpenCancel = openCancel,
        )
    } else emptyList()
    val inProgressBottomItems = if (phase == "IN_PROGRESS" && order != null) {
        buildDriverInProgressBottomItems(
            order, activeUserId.value, finishConfirmActive.value,
            onArmFinishConfirm = { finishConfirmActive.value = true },
            onReachStop = {
                finishConfirmActive.value = false
                scope.launch {
                    // The finish confirm is disarmed before the stop call, and the order is
                    // refreshed after it.
                    reachStopFromInProgress(order, activeUserId.value)
                    refreshOrder()
                }
            },
            onFinishRide = {
                finishConfirmActive.value = false
                passengerRatingError.value = null
                passengerRatingOpen.value = true
            },
            onOpenRouteChange = {
                routeChangeDropoff.value = RouteEditDraftStop(order.dropoffLabel.orEmpty(), order.dropoffLat, order.dropoffLon)
                routeChangeStops.value = order.stops.map { RouteEditDraftStop(it.label.orEmpty(), it.lat, it.lon) }
                routeChangeError.value = ""
                routeChangeSuccess.value = ""
                routeChangeOpen.value = true
                driverOverlayName.value = DriverOverlayType.ROUTE_CHANGE_MENU.name
            },
            onOpenCancel = openCancel,
        )
    } else emptyList()
    // Accept and decline items exist only while an offer is in hand.
    val incomingActionItems = offered?.let {
        listOf(
            DriverMenuItem("incoming-accept", t(language, "accept"), { acceptOrder(it) }, background = Color(0xFF16A34A)),
            DriverMenuItem("incoming-decline", t(language, "decline"), { declineOrder(it) }, background = Color(0xFFDC2626)),
        )
    }.orEmpty()
    // miniMode decides which mini actions show, and each set has a button that switches to the
    // other.
    val miniActions = when (miniMode.value) {
        DriverMiniMode.SHIFT -> buildDriverShiftMiniActions(
            language, shiftSummary.value.first, shiftSummary.value.second, shiftSummary.value.third,
            onOpenMapMode = { miniMode.value = DriverMiniMode.MAP },
            onOpenDailyEarnings = {
                ridesTab.value = RideStatsTab.DAILY_EARNINGS
                driverOverlayName.value = DriverOverlayType.SETTINGS_RIDES_MENU.name
            },
            onOpenAchievements = { driverOverlayName.value = DriverOverlayType.ACHIEVEMENTS.name },
        )
        DriverMiniMode.MAP -> buildDriverMapMiniActions(
            language, driverPickupRadiusKm.value, radiusVisible.value, centerMode.value,
            onOpenShiftMode = { miniMode.value = DriverMiniMode.SHIFT },
            onIncreaseRadius = { setRadius(driverPickupRadiusKm.value + 1) },
            onDecreaseRadius = { setRadius(driverPickupRadiusKm.value - 1) },
            onToggleRadius = { radiusVisible.value = !radiusVisible.value },
        )
    }
    // Queue values fall back to 0 or empty while no status has been fetched.
    val queue = queueStatus.value

    Box(Modifier.fillMaxSize()) {
        DriverMainLayout(
            isLandscape = isLandscape,
            isIdleWaitingOrders = order == null,
            driverLat = driverLat.value,
            driverLon = driverLon.value,
            driverBearingDeg = driverBearingDeg.value,
            mapZoom = mapZoom.value,
            centerMode = centerMode.value,
            hasIncomingOffered = offered != null,
            routeToPickupPoints = incomingRouteToPickupCoords.value,
            passengerRoutePoints = incomingRouteMainCoords.value,
            pickupPoint = order?.pickupLat?.let { lat -> order.pickupLon?.let { lat to it } },
            dropoffPoint = order?.dropoffLat?.let { lat -> order.dropoffLon?.let { lat to it } },
            stopPoints = order?.stops.orEmpty().map { it.lat to it.lon },
            passengerCurrentPoint = order?.passengerLat?.let { lat -> order.passengerLon?.let { lat to it } },
            visibleDrivers = visibleDrivers.value,
            radiusVisible = radiusVisible.value,
            pickupRadiusKm = driverPickupRadiusKm.value,
            queueZonePolygon = queue?.zonePolygon.orEmpty(),
            queueAhead = queue?.queueAhead ?: 0,
            queueTotal = queue?.queueTotal ?: 0,
            zoneDriverTotal = queue?.zoneDriverTotal ?: 0,
            // The share of the queue already behind the driver.
            queueProgressPercent = queue?.takeIf { it.queueTotal > 0 }?.let { (it.queueTotal - it.queueAhead) * 100 / it.queueTotal } ?: 0,
            queueZoneName = queue?.zoneName,
            waitingBubbleText = when {
                // %tR prints the millisecond time as hours and minutes in the device's time zone.
                phase == "ARRIVED_PICKUP" && localArrivedAtMs.value > 0L -> "Na místě od %tR".format(localArrivedAtMs.value)
                // The route-change success text fills the bubble while the ride runs. It stays
                // until a new route change opens or clearOrder empties it.
                phase == "IN_PROGRESS" && routeChangeSuccess.value.isNotBlank() -> routeChangeSuccess.value
                else -> null
            },
            onQueueBarClick = { queueCategoriesOpen.value = true },
            navTiltLevel = navTiltLevel.value,
            navDebugHandler = { debugLog(context, it) },
            onZoomChanged = { mapZoom.value = it },
            onUserMapMove = {},
            onTiltPlus = onTiltPlus,
            onTiltMinus = onTiltMinus,
            topMenuItems = topMenuItems,
            incomingOrderPresent = order != null,
            incomingActionItems = incomingActionItems,
            toPickupBottomItems = toPickupBottomItems,
            waitingPassengerBottomItems = waitingBottomItems,
            inProgressBottomItems = inProgressBottomItems,
            miniActions = miniActions,
        )
        // The named card draws above the layout because later Box children paint on top.
        when (driverOverlayName.value) {
            // Both distances are computed from the route coordinates.
            DriverOverlayType.INCOMING_ORDER.name -> offered?.let {
                IncomingOrderOverlay(
                    language, it, routeDistanceKm(incomingRouteToPickupCoords.value), routeDistanceKm(incomingRouteMainCoords.value),
                )
            }
            DriverOverlayType.DECLINE_REASONS.name -> DeclineReasonsOverlay(
                language,
                listOf("decline_bad_12h", "decline_bad_perm", "decline_danger", "decline_req").map { NativeDeclineReasonOption(t(language, it)) },
                pendingDeclinePickupDistanceKm.value,
                pendingDeclineTotalTripKm.value,
                pendingDeclineAuraKm.value,
                onChoose = chooseDeclineReason,
                onBack = { driverOverlayName.value = null },
            )
            // Nothing is drawn when the flag is off or the order is gone, even while the name is
            // still set.
            DriverOverlayType.ROUTE_CHANGE_MENU.name -> if (routeChangeOpen.value && order != null) {
                RouteChangeOverlay(
                    language, order, activeUserId.value, driverLat.value, driverLon.value, scope, routeChangeDropoff, routeChangeStops,
                    routeChangeSuccess, routeChangeOpen, routeChangeError, routeChangeBusy,
                )
            }
            // The share card closes by clearing the name, and noAppInvoicePath keeps its last
            // path.
            DriverOverlayType.NO_APP_INVOICE_SHARE.name -> NoAppInvoiceShareOverlay(language, noAppInvoicePath.value) { driverOverlayName.value = null }
            else -> DriverOverlayType.entries.firstOrNull { it.name == driverOverlayName.value }?.let { overlay ->
                DriverMenuOverlayHost(
                    overlay, language, theme, appNav, activeUserId.value, activeUserName.value, driverLat.value, driverLon.value,
                    onOpen = { driverOverlayName.value = it.name },
                    onClose = {
                        driverOverlayName.value = null
                        ridesTab.value = RideStatsTab.RIDES_LIST
                    },
                    onLanguageChange = onLanguageChange,
                    onThemeChange = onThemeChange,
                    onNavChange = onNavChange,
                    onNoAppRideCreated = { created ->
                        // The no-app customer is on board: the ride waits at the pickup, as the server has it.
                        driverOverlayName.value = null
                        val now = System.currentTimeMillis()
                        prefs.edit().putLong("arrived_${created.orderId}", now).apply()
                        localArrivedAtMs.value = now
                        waitingReadyAtMs.value = 0L
                        persistLocalPhase(created.orderId, prefs, localOrderPhase, localOrderPhaseOrderId, "ARRIVED_PICKUP")
                        scope.launch { refreshOrder() }
                    },
                    onLogout = logout,
                    initialRidesTab = ridesTab.value,
                )
            }
        }
        // Ride cards exist only for an order that is no longer an offer, and they draw above both
        // the layout and the named card.
        val rideOrder = order?.takeIf { it.status != "OFFERED" }
        if (rideOrder != null) {
            // phase is non-null whenever order is, so the fallback only settles the type.
            val rideState = phase ?: rideOrder.status
            when {
                // The first open flag wins: the chat hides an open cancel card, and both hide
                // payment.
                toPickupChatOpen.value -> PickupChatOverlay(
                    language, rideOrder, activeUserId.value, scope, toPickupChatText, toPickupChatError, toPickupChatBusy,
                ) { toPickupChatOpen.value = false }
                cancelOpen.value -> RideCancelOverlay(
                    language, rideOrder, rideState, activeUserId.value, scope, prefs, localOrderPhaseOrderId, localOrderPhase,
                    localArrivedAtMs, waitingReadyAtMs, toPickupCancelError, toPickupChatError, toPickupChatBusy, toPickupChatOpen,
                    onClearIncomingOrder = clearOrder,
                ) { cancelOpen.value = false }
                // An open start-payment flag picks START, and the rating flag alone picks FINISH.
                startPaymentOpen.value || passengerRatingOpen.value -> RidePaymentOverlay(
                    language, if (startPaymentOpen.value) RidePaymentContext.START else RidePaymentContext.FINISH, rideOrder,
                    activeUserId.value, scope, prefs, localOrderPhaseOrderId, localOrderPhase, localArrivedAtMs, waitingReadyAtMs,
                    paymentCollectedAtPickup, selectedCashOrQrMethod, passengerRatingValue, passengerRatingError, passengerRatingOpen,
                    onClearIncomingOrder = clearOrder,
                    onNoAppInvoiceReady = { path ->
                        noAppInvoicePath.value = path
                        driverOverlayName.value = DriverOverlayType.NO_APP_INVOICE_SHARE.name
                    },
                ) {
                    // Dismissal closes both flags, whichever one opened the card.
                    startPaymentOpen.value = false
                    passengerRatingOpen.value = false
                }
            }
        }
        // The queue card draws above everything else in the Box.
        if (queueCategoriesOpen.value) {
            DriverOverlayCard("queue_categories") {
                Text(queue?.zoneName ?: "Mimo zónu", style = MaterialTheme.typography.titleMedium)
                // Shown only when the status has a position, as position over total.
                queue?.queuePosition?.let { Text("$it / ${queue.queueTotal}") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new value shows before the save finishes. next and previous both go to
                    // the helper, and the checkbox stays disabled while saving is true.
                    Checkbox(
                        checked = queueCategories.value.cokoli,
                        enabled = !queueCategoriesSaving.value,
                        onCheckedChange = { enabled ->
                            val previous = queueCategories.value
                            val next = previous.copy(cokoli = enabled)
                            queueCategories.value = next
                            queueCategoriesError.value = null
                            queueCategoriesSaving.value = true
                            scope.launch {
                                saveDriverQueueCategories(activeUserId.value, next, previous, queueCategories, queueCategoriesError, queueCategoriesSaving)
                            }
                        },
                        modifier = Modifier.testTag("queue_cokoli"),
                    )
                    Text("cokoli")
                }
                queueCategoriesError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("queue_error")) }
                // Back closes only this card.
                FlatButton(t(language, "back"), { queueCategoriesOpen.value = false }, Modifier.fillMaxWidth())
            }
        }
    }
}
