/*
 * Wraps the driver app's JSON HTTP API as suspend functions and turns the replies into the app's
 * model types. Each call builds a JSONObject body or a query string and sends it through
 * httpRequest or httpRequestRaw. httpRequest throws on a non-2xx status, using the server's
 * "error" text, while httpRequestRaw hands back the status and body unchanged. Most order actions
 * POST to one endpoint and are told apart by an "action" field. The session-lock calls use the raw
 * path so that conflicts come back as DriverSessionLockResult values, not exceptions. Some flows
 * chain calls: reaching a stop re-fetches the order, and a pickup cancel may first mark arrival.
 */
package cz.valbetia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Language names, each spelled in its own language. parseDriverLanguageRows does not check names
 * against this list, so stored names outside it still survive parsing.
 */
val DRIVER_LANGUAGE_OPTIONS = listOf(
    "Čeština",
    "English",
    "Русский",
    "Українська",
    "Deutsch",
    "Polski",
    "Slovenčina",
)

/**
 * Trims and lowercases the input before matching, and null counts as empty. For example, " Driver
 * " gives DRIVER, while "fleet manager" or null gives null. loginToServer drops any option whose
 * role maps to null.
 */
fun apiRoleToUserRole(value: String?): UserRole? {
    return when (value.orEmpty().trim().lowercase()) {
        "driver" -> UserRole.DRIVER
        "customer" -> UserRole.CUSTOMER
        "admin" -> UserRole.ADMIN
        "fleet" -> UserRole.FLEET
        else -> null
    }
}

/**
 * The when is exhaustive, so adding a DriverStatus value will not compile until it gets an API
 * string here. sendDriverHeartbeat sends these strings.
 */
fun driverStatusToApi(status: DriverStatus): String {
    return when (status) {
        DriverStatus.AVAILABLE -> "FREE"
        DriverStatus.BUSY -> "BUSY"
        DriverStatus.OFFLINE -> "OFF"
    }
}

/**
 * Adds a status check on top of httpRequestRaw. Only 2xx replies are returned, so a 2xx body with
 * "ok": false still reaches the caller, and each caller checks "ok" itself. Network and JSON parse
 * errors from the raw call propagate unchanged.
 */
suspend fun httpRequest(method: String, path: String, bodyJson: JSONObject? = null): JSONObject {
    return withContext(Dispatchers.IO) {
        val (status, json) = httpRequestRaw(method = method, path = path, bodyJson = bodyJson)
        if (status !in 200..299) {
            // If the server gives no usable error text, the status is used instead. For example, a
            // 404 with an empty body throws "HTTP 404", and a 500 with {"error":"Order not found"}
            // throws "Order not found".
            val message = json.optString("error").ifBlank { "HTTP $status" }
            throw IllegalStateException(message)
        }
        json
    }
}

/** The API base: API_BASE_URL, or the system property API_BASE_URL_PROPERTY where it is set. */
fun apiBaseUrl(): String = System.getProperty(API_BASE_URL_PROPERTY) ?: API_BASE_URL

/**
 * Returns the status code and the parsed body without judging either, which lets callers read the
 * body of error replies. Connection failures and timeouts surface as exceptions from
 * HttpURLConnection, not as a status.
 */
suspend fun httpRequestRaw(method: String, path: String, bodyJson: JSONObject? = null): Pair<Int, JSONObject> {
    return withContext(Dispatchers.IO) {
        // Relative paths are resolved against the API base; the system property API_BASE_URL_PROPERTY
        // points it elsewhere (the stand-in server in tests and the start).
        val fullUrl = if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            // The base and the path are joined by plain concatenation, so every relative path
            // passed in this file starts with "/".
            apiBaseUrl() + path
        }
        val url = URL(fullUrl)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 8 s to connect and 12 s for each read.
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doInput = true
            if (bodyJson != null) {
                // Output is enabled only when there is a body, so requests without a body write
                // nothing.
                doOutput = true
            }
        }
        try {
            if (bodyJson != null) {
                // The body has to be written and its stream closed before responseCode is read,
                // because reading the code completes the request.
                conn.outputStream.use { output ->
                    output.write(bodyJson.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }
            val code = conn.responseCode
            // For 4xx/5xx replies, HttpURLConnection exposes the body through errorStream rather
            // than inputStream. inputStream is used only when no error stream is available.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val text = stream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }.trim()
            // Only text starting with "{" is parsed. An empty body, a JSON array or an HTML page
            // becomes an empty JSONObject. Text that starts with "{" but is malformed throws
            // JSONException out of this call.
            val json = if (text.startsWith("{")) JSONObject(text) else JSONObject()
            Pair(code, json)
        } finally {
            // Runs on success and on every exception, so the connection is released even when
            // writing or reading fails.
            conn.disconnect()
        }
    }
}

/**
 * Builds the session-lock snapshot. The whole lock is null unless activeDeviceId is non-blank,
 * even if devices are listed. Missing timestamps become empty strings, not null.
 */
private fun parseSessionLock(json: JSONObject?): DriverSessionLockApi? {
    if (json == null) return null
    val activeDeviceId = json.optString("activeDeviceId").trim()
    if (activeDeviceId.isBlank()) return null

    val devicesJson = json.optJSONArray("devices") ?: JSONArray()
    val devices = mutableListOf<DriverSessionDeviceApi>()
    for (i in 0 until devicesJson.length()) {
        val row = devicesJson.optJSONObject(i) ?: continue
        val deviceId = row.optString("deviceId").trim()
        // Device rows without an id are skipped instead of failing the whole parse.
        if (deviceId.isBlank()) continue
        devices.add(
            DriverSessionDeviceApi(
                deviceId = deviceId,
                sessionStartedAt = row.optString("sessionStartedAt").trim(),
                lastSeenAt = row.optString("lastSeenAt").trim(),
            ),
        )
    }

    // A pending conflict exists only if it names a device. Its blank choices become null, so
    // callers can tell "not chosen yet" apart from a real value.
    val pending = json.optJSONObject("pending")?.let { p ->
        val deviceId = p.optString("deviceId").trim()
        if (deviceId.isBlank()) {
            null
        } else {
            DriverSessionConflictApi(
                deviceId = deviceId,
                requestedAt = p.optString("requestedAt").trim(),
                challengerChoice = p.optString("challengerChoice").trim().ifBlank { null },
                activeChoice = p.optString("activeChoice").trim().ifBlank { null },
            )
        }
    }

    return DriverSessionLockApi(
        activeDeviceId = activeDeviceId,
        activeSince = json.optString("activeSince").trim(),
        devices = devices,
        pending = pending,
    )
}

/**
 * ok needs both a 2xx status and "ok": true in the body. For example, status 200 with {} gives
 * ok=false, and status 409 with {"ok":true,"conflict":true} gives ok=false, conflict=true. The
 * conflict, session and error fields are read whatever the status, so error replies still carry
 * the lock state.
 */
private fun parseSessionLockResult(code: Int, json: JSONObject): DriverSessionLockResult {
    return DriverSessionLockResult(
        ok = code in 200..299 && json.optBoolean("ok", false),
        conflict = json.optBoolean("conflict", false),
        session = parseSessionLock(json.optJSONObject("session")),
        error = json.optString("error").trim().ifBlank { null },
    )
}

/**
 * Only the email is trimmed; the password is sent exactly as typed. The call throws on a non-2xx
 * status and also on a 2xx reply without "ok": true. Option entries that are not objects, or whose
 * role is unknown, are skipped, so the list can be empty. A blank name falls back to the option's
 * id.
 */
suspend fun loginToServer(email: String, password: String): List<NativeLoginOption> {
    val response = httpRequest(
        path = "/api/login",
        method = "POST",
        bodyJson = JSONObject()
            .put("email", email.trim())
            .put("password", password),
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Login failed"))
    }
    val options = response.optJSONArray("options") ?: JSONArray()
    return buildList {
        for (i in 0 until options.length()) {
            val item = options.optJSONObject(i) ?: continue
            val role = apiRoleToUserRole(item.optString("role")) ?: continue
            add(
                NativeLoginOption(
                    id = item.optString("id"),
                    name = item.optString("name").ifBlank { item.optString("id") },
                    role = role,
                ),
            )
        }
    }
}

/**
 * Returns null when the reply lacks "ok", has no "android" object, or has a versionCode that is
 * missing or not positive. An HTTP error still throws from httpRequest. For example,
 * {"versionCode":42} gives versionName "42" and minSupportedVersionCode 42, because the minimum
 * defaults to the latest code. Blank download and APK URLs fall back to fixed built-in addresses.
 */
suspend fun fetchLatestAndroidVersion(): AndroidVersionApi? {
    val response = httpRequest(
        path = "/api/mobile/version",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) return null
    val android = response.optJSONObject("android") ?: return null
    val versionCode = android.optLong("versionCode", -1L)
    if (versionCode <= 0L) return null
    val versionName = android.optString("versionName").ifBlank { versionCode.toString() }
    val minSupportedVersionCode = android.optLong("minSupportedVersionCode", versionCode)
    val downloadUrl = android.optString("downloadUrl").ifBlank { "https://taxi-service.example/mrt" }
    val apkUrl = android.optString("apkUrl").ifBlank { "https://taxi-service.example/apk/app-android-latest.apk" }
    val message = android.optString("message").trim().ifBlank { null }
    return AndroidVersionApi(
        versionCode = versionCode,
        versionName = versionName,
        minSupportedVersionCode = minSupportedVersionCode,
        downloadUrl = downloadUrl,
        apkUrl = apkUrl,
        message = message,
    )
}

suspend fun validateAuthSession(userId: String, role: UserRole): Boolean {
    val normalizedId = userId.trim()
    // A blank id is rejected locally, without a request.
    if (normalizedId.isBlank()) return false
    val roleValue = when (role) {
        UserRole.DRIVER -> "driver"
        UserRole.CUSTOMER -> "customer"
        UserRole.ADMIN -> "admin"
        UserRole.FLEET -> "fleet"
    }
    // The id is URL-encoded. The role needs no encoding because it always comes from the fixed
    // lowercase strings above.
    val path = "/api/auth/session-validate?id=${URLEncoder.encode(normalizedId, "UTF-8")}&role=$roleValue"
    val response = httpRequest(path = path, method = "GET")
    // Both flags must be true. A non-2xx reply throws from httpRequest instead of returning false.
    return response.optBoolean("ok", false) && response.optBoolean("valid", false)
}

suspend fun sendDriverHeartbeat(
    driverId: String,
    status: DriverStatus,
    lat: Double,
    lon: Double,
    pickupRadiusMeters: Int,
) {
    // The reply is ignored, so success means only that the server answered 2xx. The lease is 0 ms
    // when going OFFLINE and 15 000 ms for every other status.
    httpRequest(
        path = "/api/t-drivers/heartbeat",
        method = "POST",
        bodyJson = JSONObject()
            .put("driverId", driverId)
            .put("status", driverStatusToApi(status))
            .put(
                "position",
                JSONObject()
                    .put("lat", lat)
                    .put("lon", lon),
            )
            .put("pickupRadiusMeters", pickupRadiusMeters)
            .put("backgroundLeaseMs", if (status == DriverStatus.OFFLINE) 0 else 15_000),
    )
}

/**
 * Returns null when the reply lacks "ok" or carries no order. Most optional fields are checked
 * with has/isNull so that an absent value becomes Kotlin null, not the 0 or NaN that
 * optInt/optDouble would return.
 */
suspend fun fetchDriverIncomingOrder(driverId: String): DriverIncomingOrder? {
    val response = httpRequest(
        path = "/api/t-orders?driverId=$driverId",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) return null
    val order = response.optJSONObject("order") ?: return null
    val passengerPosition = order.optJSONObject("passengerPosition")
    val stopsJson = order.optJSONArray("stops")
    val orderStops = mutableListOf<OrderStopPoint>()
    if (stopsJson != null) {
        for (i in 0 until stopsJson.length()) {
            val item = stopsJson.optJSONObject(i) ?: continue
            val pos = item.optJSONObject("position")
            // NaN is the marker for "missing", so a stop with no position or with only one
            // coordinate fails the finite check and is dropped. For example,
            // {"position":{"lat":50.1}} is skipped. A stop with both coordinates and a blank label
            // is kept with label null.
            val lat = pos?.optDouble("lat", Double.NaN) ?: Double.NaN
            val lon = pos?.optDouble("lon", Double.NaN) ?: Double.NaN
            if (!lat.isFinite() || !lon.isFinite()) continue
            orderStops.add(
                OrderStopPoint(
                    lat = lat,
                    lon = lon,
                    label = item.optString("label").ifBlank { null },
                ),
            )
        }
    }
    // The literal text "null" (any case) is treated like a blank value here and in the next two
    // fields.
    val passengerFriendNote = order.optString("passengerFriendNote")
        .trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    val suspiciousReason = order.optString("suspiciousReason")
        .trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    val serviceCategory = order
        .optString("serviceCategory")
        .trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    return DriverIncomingOrder(
        id = order.optString("id"),
        status = order.optString("status"),
        passengerName = order.optString("passengerName").ifBlank { "Cestující" },
        passengerType = order.optString("passengerType").ifBlank { "new" },
        passengerRating = if (order.has("passengerRating") && !order.isNull("passengerRating")) {
            order.optDouble("passengerRating")
        } else null,
        passengerOrders = if (order.has("passengerOrders") && !order.isNull("passengerOrders")) {
            order.optInt("passengerOrders")
        } else null,
        passengerCompleted = if (order.has("passengerCompleted") && !order.isNull("passengerCompleted")) {
            order.optInt("passengerCompleted")
        } else null,
        passengerFriendNote = passengerFriendNote,
        suspiciousReason = suspiciousReason,
        serviceCategory = serviceCategory,
        priceCzk = if (order.has("priceCzk") && !order.isNull("priceCzk")) {
            order.optInt("priceCzk")
        } else null,
        paymentPreference = order.optString("paymentPreference").takeIf { it.isNotBlank() },
        passengerNoShow = if (order.has("passengerNoShow") && !order.isNull("passengerNoShow")) {
            order.optInt("passengerNoShow")
        } else null,
        passengerLat = if (passengerPosition != null && passengerPosition.has("lat") && !passengerPosition.isNull("lat")) {
            passengerPosition.optDouble("lat")
        } else null,
        passengerLon = if (passengerPosition != null && passengerPosition.has("lon") && !passengerPosition.isNull("lon")) {
            passengerPosition.optDouble("lon")
        } else null,
        pickupLabel = order.optString("pickupLabel").takeIf { it.isNotBlank() },
        pickupLat = if (order.has("pickupLat") && !order.isNull("pickupLat")) {
            order.optDouble("pickupLat")
        } else null,
        pickupLon = if (order.has("pickupLon") && !order.isNull("pickupLon")) {
            order.optDouble("pickupLon")
        } else null,
        dropoffLabel = order.optString("dropoffLabel").takeIf { it.isNotBlank() },
        dropoffLat = if (order.has("dropoffLat") && !order.isNull("dropoffLat")) {
            order.optDouble("dropoffLat")
        } else null,
        dropoffLon = if (order.has("dropoffLon") && !order.isNull("dropoffLon")) {
            order.optDouble("dropoffLon")
        } else null,
        routeCacheId = order.optString("routeCacheId").takeIf { it.isNotBlank() },
        driverToPickupRouteCacheId = order.optString("driverToPickupRouteCacheId").takeIf { it.isNotBlank() },
        stops = orderStops,
    )
}

/**
 * Every decision POSTs to the shared order endpoint with action "respond".
 */
suspend fun respondToIncomingOrder(orderId: String, driverId: String, accept: Boolean, reason: String? = null) {
    val body = JSONObject()
        .put("action", "respond")
        .put("orderId", orderId)
        .put("driverId", driverId)
        .put("decision", if (accept) "accept" else "decline")
    // A reason is sent only with a decline and only when non-blank. Any reason passed with an
    // accept is dropped.
    if (!accept && !reason.isNullOrBlank()) body.put("reason", reason)
    httpRequest(path = "/api/t-orders", method = "POST", bodyJson = body)
}

/**
 * The reply is ignored, and a rejected action surfaces only as the exception from httpRequest.
 */
suspend fun markArrivedPickup(orderId: String, driverId: String) {
    httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "arrived_pickup")
            .put("orderId", orderId)
            .put("driverId", driverId),
    )
}

/**
 * Same pattern as markArrivedPickup, with action "start_ride". The reply is not read.
 */
suspend fun startRide(orderId: String, driverId: String) {
    httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "start_ride")
            .put("orderId", orderId)
            .put("driverId", driverId),
    )
}

/**
 * Returns null when the body lacks "ok". Blank route ids become null.
 */
suspend fun requestDriverRouteRecalc(orderId: String, driverId: String): DriverRouteRecalcResult? {
    val response = httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "driver_route_recalc")
            .put("orderId", orderId)
            .put("driverId", driverId),
    )
    if (!response.optBoolean("ok", false)) return null
    return DriverRouteRecalcResult(
        routeCacheId = response.optString("routeCacheId").trim().ifBlank { null },
        driverToPickupRouteCacheId = response.optString("driverToPickupRouteCacheId").trim().ifBlank { null },
    )
}

/**
 * Two requests run in sequence. After a successful stop update, the order is fetched again, so the
 * caller gets the server's state after the stop. The result is null if the stop was rejected with
 * ok=false or no order is returned anymore.
 */
suspend fun driverReachedStop(orderId: String, driverId: String): DriverIncomingOrder? {
    val response = httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "driver_reached_stop")
            .put("orderId", orderId)
            .put("driverId", driverId),
    )
    if (!response.optBoolean("ok", false)) return null
    return fetchDriverIncomingOrder(driverId)
}

/**
 * The outcome is always "success", and optional fields are added only when present. The raw reply
 * is returned for the caller to read.
 */
suspend fun submitRideOutcome(
    orderId: String,
    driverId: String,
    paymentMode: String? = null,
    passengerRating: Int? = null,
    note: String? = null,
    earningsCzk: Int? = null,
): JSONObject {
    val body = JSONObject()
        .put("action", "outcome")
        .put("orderId", orderId)
        .put("driverId", driverId)
        .put("outcome", "success")
    if (passengerRating != null) {
        // The rating is clamped into 1..5, so 7 is sent as 5 and 0 as 1.
        body.put("passengerRating", passengerRating.coerceIn(1, 5))
    }
    if (!note.isNullOrBlank()) {
        body.put("note", note.trim())
    }
    if (!paymentMode.isNullOrBlank()) body.put("paymentMode", paymentMode)
    // Negative earnings are sent as 0. The payment mode is sent as given, untrimmed.
    if (earningsCzk != null) body.put("earningsCzk", earningsCzk.coerceAtLeast(0))
    return httpRequest(path = "/api/t-orders", method = "POST", bodyJson = body)
}

suspend fun cancelFromPickup(orderId: String, driverId: String, reason: String) {
    httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "cancel_from_pickup")
            .put("orderId", orderId)
            .put("driverId", driverId)
            .put("reason", reason),
    )
}

/**
 * Tries a plain cancel first. Only a failure whose message contains "invalid order state" in any
 * case leads to marking arrival and cancelling again. Every other error is rethrown unchanged.
 */
suspend fun cancelFromPickupWithArrivedFallback(orderId: String, driverId: String, reason: String) {
    try {
        cancelFromPickup(orderId, driverId, reason)
        // A successful first cancel returns here, so the arrival step runs only after a matching
        // failure.
        return
    } catch (error: Throwable) {
        // Only an order-state rejection is retried after marking arrival at pickup
        val message = error.message?.lowercase().orEmpty()
        if (!message.contains("invalid order state")) {
            throw error
        }
    }
    // If marking arrival throws, the exception propagates and no second cancel is sent. An error
    // from the second cancel also propagates.
    markArrivedPickup(orderId, driverId)
    cancelFromPickup(orderId, driverId, reason)
}

suspend fun sendDriverHelpSignal(driverId: String, request: Boolean) {
    httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "driver_help_signal")
            .put("driverId", driverId)
            .put("mode", if (request) "request" else "cancel"),
    )
}

/**
 * Reads the same GET that fetchDriverIncomingOrder uses, but only its help-signal field.
 */
suspend fun fetchDriverHelpSignalState(driverId: String): String {
    val response = httpRequest(
        path = "/api/t-orders?driverId=$driverId",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) return "idle"
    // The state is trimmed and lowercased, and a missing or blank value becomes "idle". For
    // example, " Pending " becomes "pending".
    return response.optString("helpSignalState").trim().lowercase().ifBlank { "idle" }
}

/**
 * Sent as its own action, separate from the optional reason in respondToIncomingOrder.
 */
suspend fun sendDeclineReason(orderId: String, driverId: String, reason: String) {
    httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "decline_reason")
            .put("orderId", orderId)
            .put("driverId", driverId)
            .put("reason", reason),
    )
}

suspend fun fetchOrderChat(
    orderId: String,
    userId: String,
    role: String = "driver",
): List<OrderChatMessage> {
    // All three query values are URL-encoded, so ids with spaces or "&" stay intact.
    val path = "/api/t-orders/chat?orderId=${URLEncoder.encode(orderId, "UTF-8")}&userId=${URLEncoder.encode(userId, "UTF-8")}&role=${URLEncoder.encode(role, "UTF-8")}"
    val response = httpRequest(path = path, method = "GET")
    // A reply without "ok" gives an empty list. Messages keep the server's order, and blank text
    // or image fields become null.
    if (!response.optBoolean("ok", false)) return emptyList()
    val arr = response.optJSONArray("messages") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                OrderChatMessage(
                    id = item.optString("id"),
                    senderRole = item.optString("senderRole"),
                    text = item.optString("text").trim().ifBlank { null },
                    imageDataUrl = item.optString("imageDataUrl").trim().ifBlank { null },
                    createdAt = item.optString("createdAt"),
                ),
            )
        }
    }
}

suspend fun sendOrderChatMessage(
    orderId: String,
    userId: String,
    role: String = "driver",
    text: String,
    imageDataUrl: String? = null,
) {
    val body = JSONObject()
        .put("orderId", orderId)
        .put("userId", userId)
        .put("role", role)
        .put("text", text)
    // The text is always sent, even when blank, but the image is attached only when non-blank.
    if (!imageDataUrl.isNullOrBlank()) body.put("imageDataUrl", imageDataUrl)
    httpRequest(path = "/api/t-orders/chat", method = "POST", bodyJson = body)
}

suspend fun generateDirectRideQr(driverId: String): DirectRideQrApi {
    val response = httpRequest(
        path = "/api/t-direct-ride",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "generate")
            .put("driverId", driverId),
    )
    // A reply without "ok" throws, using the server's error text or a fixed fallback message.
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Nepodařilo se vygenerovat direct QR."))
    }
    return DirectRideQrApi(
        refCode = response.optString("refCode"),
        payload = response.optString("payload"),
        issuedAtMs = response.optLong("issuedAtMs", System.currentTimeMillis()),
        expiresAtIso = response.optString("expiresAt"),
    )
}

/**
 * Accepts two stored formats: "json:" followed by an array of {name, level} objects, or a
 * comma-separated list of names. Any blank, unparseable or empty result gives a single default
 * DriverLanguageRow(). For example, "English, ,Deutsch" gives two rows at level "pokrocily".
 */
fun parseDriverLanguageRows(raw: String): List<DriverLanguageRow> {
    val value = raw.trim()
    if (value.isBlank()) return listOf(DriverLanguageRow())
    if (value.startsWith("json:")) {
        return try {
            val arr = JSONArray(value.removePrefix("json:"))
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val name = item.optString("name").trim()
                    if (name.isBlank()) continue
                    // Only the three known level strings are kept, and any other value becomes
                    // "pokrocily". For example, json:[{"name":"Polski","level":"x"}] gives Polski
                    // at "pokrocily".
                    val level = when (item.optString("level").trim()) {
                        "zacatecnik", "rodily", "pokrocily" -> item.optString("level").trim()
                        else -> "pokrocily"
                    }
                    add(DriverLanguageRow(name = name, level = level))
                }
            }.ifEmpty { listOf(DriverLanguageRow()) }
        } catch (_: Throwable) {
            listOf(DriverLanguageRow())
        }
    }
    val names = value.split(",").map { it.trim() }.filter { it.isNotBlank() }
    return names.map { DriverLanguageRow(name = it, level = "pokrocily") }.ifEmpty { listOf(DriverLanguageRow()) }
}

suspend fun fetchDriverUserSettings(
    driverId: String,
    driverName: String,
): DriverUserSettingsApi {
    // The display name is URL-encoded because it can contain spaces or diacritics.
    val encodedName = URLEncoder.encode(driverName, "UTF-8")
    val response = httpRequest(
        path = "/api/t-drivers/user-settings?driverId=$driverId&name=$encodedName",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Failed to load user settings"))
    }
    // If the settings object is missing, every field becomes an empty string, except
    // preferredSeat, which defaults to "rear". languagesRaw stays unparsed for
    // parseDriverLanguageRows.
    val settings = response.optJSONObject("settings") ?: JSONObject()
    return DriverUserSettingsApi(
        phone = settings.optString("phone"),
        email = settings.optString("email"),
        selectedVehicleId = settings.optString("selectedVehicleId"),
        preferredSeat = settings.optString("preferredSeat").ifBlank { "rear" },
        languagesRaw = settings.optString("languages"),
        driverInfo = settings.optString("driverInfo"),
        idCardNumber = settings.optString("idCardNumber"),
        idCardValidUntil = settings.optString("idCardValidUntil"),
        driverLicenseNumber = settings.optString("driverLicenseNumber"),
        driverLicenseValidUntil = settings.optString("driverLicenseValidUntil"),
        taxiLicenseNumber = settings.optString("taxiLicenseNumber"),
        taxiLicenseValidUntil = settings.optString("taxiLicenseValidUntil"),
    )
}

suspend fun fetchDriverFriendsSections(driverId: String): DriverFriendsSectionsApi {
    val response = httpRequest(
        path = "/api/t-drivers/friends/requests?driverId=$driverId",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Failed to load friends"))
    }
    val sections = response.optJSONObject("sections") ?: JSONObject()

    // The local mappers all take their id from "requestId" and default a blank first name to the
    // same placeholder. A missing array gives an empty list.
    fun mapRequests(arr: JSONArray?): List<FriendRequestItem> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                add(
                    FriendRequestItem(
                        id = item.optString("requestId"),
                        name = item.optString("firstName").ifBlank { "Neznámý" },
                        detail = item.optString("vehicleLine").ifBlank { item.optString("lastRideLine") },
                    ),
                )
            }
        }
    }

    fun mapFriends(arr: JSONArray?): List<FriendItem> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                add(
                    FriendItem(
                        id = item.optString("requestId"),
                        name = item.optString("firstName").ifBlank { "Neznámý" },
                        nickname = item.optString("note"),
                        detail = item.optString("vehicleLine"),
                    ),
                )
            }
        }
    }

    fun mapOutgoing(arr: JSONArray?): List<OutgoingFriendRequest> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                add(
                    OutgoingFriendRequest(
                        id = item.optString("requestId"),
                        label = item.optString("firstName").ifBlank { "Neznámý" },
                        detail = item.optString("referenceCode"),
                    ),
                )
            }
        }
    }

    return DriverFriendsSectionsApi(
        incomingPassenger = mapRequests(sections.optJSONArray("incomingPassenger")),
        incomingDriver = mapRequests(sections.optJSONArray("incomingDriver")),
        friendsPassenger = mapFriends(sections.optJSONArray("friendsPassenger")),
        friendsDriver = mapFriends(sections.optJSONArray("friendsDriver")),
        outgoing = mapOutgoing(sections.optJSONArray("outgoing")),
    )
}

/**
 * Declining a friend request sends "reject", while declining an order sends "decline".
 */
suspend fun friendActionRespond(requestId: String, actorId: String, accept: Boolean) {
    httpRequest(
        path = "/api/t-drivers/friends/requests",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "respond")
            .put("requestId", requestId)
            .put("actorId", actorId)
            .put("decision", if (accept) "accept" else "reject"),
    )
}

/**
 * Cancel, remove and note differ only in their action string and in whether a note field is added.
 */
suspend fun friendActionCancel(requestId: String, actorId: String) {
    httpRequest(
        path = "/api/t-drivers/friends/requests",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "cancel")
            .put("requestId", requestId)
            .put("actorId", actorId),
    )
}

suspend fun friendActionRemove(requestId: String, actorId: String) {
    httpRequest(
        path = "/api/t-drivers/friends/requests",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "remove")
            .put("requestId", requestId)
            .put("actorId", actorId),
    )
}

suspend fun friendActionNote(requestId: String, actorId: String, note: String) {
    httpRequest(
        path = "/api/t-drivers/friends/requests",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "note")
            .put("requestId", requestId)
            .put("actorId", actorId)
            .put("note", note),
    )
}

suspend fun findDriverByLicenseCode(licenseCode: String, selfDriverId: String): Pair<String, String>? {
    val encodedCode = URLEncoder.encode(licenseCode, "UTF-8")
    val encodedSelf = URLEncoder.encode(selfDriverId, "UTF-8")
    val response = httpRequest(
        path = "/api/t-drivers/friends/search?licenseCode=$encodedCode&selfDriverId=$encodedSelf",
        method = "GET",
    )
    // A failed search throws, while a search that finds no one returns null.
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Search failed"))
    }
    val driver = response.optJSONObject("driver") ?: return null
    val id = driver.optString("driverId")
    if (id.isBlank()) return null
    val name = driver.optString("name")
    // Returns the pair (driverId, name). A blank name falls back to the id, so the second value is
    // never blank.
    return Pair(id, name.ifBlank { id })
}

/**
 * Both sides are fixed to the "driver" role, since this call only links two drivers.
 */
suspend fun sendFriendRequestToDriver(selfDriverId: String, otherDriverId: String) {
    httpRequest(
        path = "/api/t-drivers/friends/requests",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "send")
            .put("requesterId", selfDriverId)
            .put("requesterRole", "driver")
            .put("receiverId", otherDriverId)
            .put("receiverRole", "driver"),
    )
}

suspend fun fetchFleetProfile(driverId: String): FleetProfileApi {
    val response = httpRequest(
        path = "/api/fleet/profile?driverId=$driverId",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Failed to load company profile"))
    }
    // If the fleet object is missing, the string fields are empty, weeklyPayoutDay defaults to 1
    // and defaultRentalCzk to 0.
    val fleet = response.optJSONObject("fleet") ?: JSONObject()
    return FleetProfileApi(
        name = fleet.optString("name"),
        address = fleet.optString("address"),
        ico = fleet.optString("ico"),
        dic = fleet.optString("dic"),
        vatMode = fleet.optString("vatMode"),
        storageMode = fleet.optString("storageMode"),
        isOsvcLike = fleet.optBoolean("isOsvcLike", false),
        weeklyPayoutDay = fleet.optInt("weeklyPayoutDay", 1),
        defaultRentalCzk = fleet.optInt("defaultRentalCzk", 0),
    )
}

suspend fun fetchFleetInvoices(driverId: String): List<FleetInvoiceApi> {
    val response = httpRequest(
        path = "/api/fleet/invoices?driverId=$driverId",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Failed to load rides"))
    }
    // Amounts missing from an invoice read as 0, not null.
    val arr = response.optJSONArray("invoices") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                FleetInvoiceApi(
                    id = item.optString("id"),
                    issuedAt = item.optString("issuedAt"),
                    rideDate = item.optString("rideDate"),
                    ridePriceCzk = item.optInt("ridePriceCzk", 0),
                    platformFeeCzk = item.optInt("platformFeeCzk", 0),
                    paymentMethod = item.optString("paymentMethod"),
                ),
            )
        }
    }
}

suspend fun fetchDriverShifts(driverId: String): List<DriverShiftApi> {
    val response = httpRequest(
        path = "/api/t-drivers/shifts?driverId=$driverId&take=180",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Failed to load shifts"))
    }
    val arr = response.optJSONArray("shifts") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                DriverShiftApi(
                    id = item.optString("id"),
                    startedAt = item.optString("startedAt"),
                    endedAt = item.optString("endedAt"),
                    amountCzk = item.optInt("amountCzk", 0),
                    stars = item.optInt("stars", 0),
                ),
            )
        }
    }
}

suspend fun fetchApprovedReviews(driverId: String): List<String> {
    val response = httpRequest(
        path = "/api/t-drivers/review-moderation?driverId=$driverId&mode=approved",
        method = "GET",
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Failed to load approved reviews"))
    }
    val arr = response.optJSONArray("reviews") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Only review texts that are non-blank after trimming are kept. Review objects without
            // text are dropped.
            val text = item.optString("text").trim()
            if (text.isNotBlank()) add(text)
        }
    }
}

/**
 * Uses the raw request, so a rejected or conflicting claim comes back as a result instead of
 * throwing. Network failures still throw.
 */
suspend fun claimDriverSession(driverId: String, deviceId: String): DriverSessionLockResult {
    val (status, json) = httpRequestRaw(
        path = "/api/e-main/session-lock",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "claim")
            .put("driverId", driverId)
            .put("deviceId", deviceId),
    )
    return parseSessionLockResult(status, json)
}

/**
 * Labels and ids are trimmed. A position is sent as JSON null unless both coordinates are present,
 * so a point with only lat carries no position. Stops are sent in list order.
 */
suspend fun proposeDriverRouteChange(
    orderId: String,
    driverId: String,
    dropoff: RouteEditDraftStop,
    stops: List<RouteEditDraftStop>,
): Int? {
    val body = JSONObject()
        .put("action", "driver_route_change_propose")
        .put("orderId", orderId.trim())
        .put("driverId", driverId.trim())
        .put(
            "dropoff",
            JSONObject()
                .put("label", dropoff.label.trim())
                .put(
                    "position",
                    if (dropoff.lat != null && dropoff.lon != null) JSONObject()
                        .put("lat", dropoff.lat)
                        .put("lon", dropoff.lon)
                    else JSONObject.NULL,
                ),
        )
        .put(
            "stops",
            JSONArray().apply {
                stops.forEach { stop ->
                    put(
                        JSONObject()
                            .put("label", stop.label.trim())
                            .put(
                                "position",
                                if (stop.lat != null && stop.lon != null) JSONObject()
                                    .put("lat", stop.lat)
                                    .put("lon", stop.lon)
                                else JSONObject.NULL,
                            ),
                    )
                }
            },
        )
    val response = httpRequest(
        path = "/api/t-orders",
        method = "POST",
        bodyJson = body,
    )
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optString("error", "Nepodařilo se odeslat návrh změny trasy."))
    }
    // The price is optional. An absent or null proposedPriceCzk gives null instead of optInt's 0.
    return if (response.has("proposedPriceCzk") && !response.isNull("proposedPriceCzk")) {
        response.optInt("proposedPriceCzk")
    } else {
        null
    }
}

/**
 * Same raw pattern as claimDriverSession, with action "touch".
 */
suspend fun touchDriverSession(driverId: String, deviceId: String): DriverSessionLockResult {
    val (status, json) = httpRequestRaw(
        path = "/api/e-main/session-lock",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "touch")
            .put("driverId", driverId)
            .put("deviceId", deviceId),
    )
    return parseSessionLockResult(status, json)
}

/**
 * The only session-lock call that sends no deviceId, since it asks about the driver as a whole.
 */
suspend fun fetchDriverSessionStatus(driverId: String): DriverSessionLockResult {
    val (status, json) = httpRequestRaw(
        path = "/api/e-main/session-lock",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "status")
            .put("driverId", driverId),
    )
    return parseSessionLockResult(status, json)
}

/**
 * The choice string is passed through unchecked. The lock's pending choices in the result show
 * what the server recorded.
 */
suspend fun chooseDriverSessionDevice(driverId: String, deviceId: String, choice: String): DriverSessionLockResult {
    val (status, json) = httpRequestRaw(
        path = "/api/e-main/session-lock",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "choose")
            .put("driverId", driverId)
            .put("deviceId", deviceId)
            .put("choice", choice),
    )
    return parseSessionLockResult(status, json)
}

/**
 * Unlike the other session-lock calls, this one goes through httpRequest, so a non-2xx release
 * throws and its reply body is discarded.
 */
suspend fun releaseDriverSession(driverId: String, deviceId: String) {
    httpRequest(
        path = "/api/e-main/session-lock",
        method = "POST",
        bodyJson = JSONObject()
            .put("action", "release")
            .put("driverId", driverId)
            .put("deviceId", deviceId),
    )
}
