// Test/start stand-in for the app's HTTP API: an in-memory HTTP server on 127.0.0.1 with every path the app calls.
package cz.valbetia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/** One request as the handlers see it: query parameters and the JSON body (empty for GET). */
class Req(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject) {
    fun q(name: String) = query[name]?.trim().orEmpty()
    fun b(name: String) = body.optString(name).trim()
    fun qDouble(name: String) = q(name).toDoubleOrNull()?.takeIf { it.isFinite() } ?: refuse(400, "missing $name")
    fun need(value: String, name: String) = value.ifBlank { refuse(400, "missing $name") }
}

class StubServer(port: Int = 0, seedPath: String = "stubs/seed.json") {
    val state = StubState(Seed.load(seedPath))
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var executor: ExecutorService? = null
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val handlers: Map<String, (Req) -> JSONObject> = mapOf(
        "POST /api/login" to ::login,
        "GET /api/mobile/version" to ::version,
        "GET /api/auth/session-validate" to ::sessionValidate,
        "POST /api/t-drivers/heartbeat" to ::heartbeat,
        "GET /api/t-orders" to ::getOrders,
        "POST /api/t-orders" to ::postOrders,
        "GET /api/t-orders/chat" to ::getChat,
        "POST /api/t-orders/chat" to ::postChat,
        "GET /api/mapy/route-cache" to ::routeCache,
        "GET /api/t-orders/categories-availability" to ::availability,
        "POST /api/t-direct-ride" to ::directRide,
        "GET /api/t-drivers/user-settings" to ::userSettings,
        "GET /api/t-drivers/friends/requests" to ::friendSections,
        "POST /api/t-drivers/friends/requests" to ::friendAction,
        "GET /api/t-drivers/friends/search" to ::friendSearch,
        "GET /api/t-drivers/shifts" to ::driverShifts,
        "GET /api/t-drivers/review-moderation" to ::reviewModeration,
        "GET /api/t-drivers/nearby-map" to ::nearbyMap,
        "GET /api/t-drivers/queue-status" to ::queueStatus,
        "GET /api/t-drivers/queue-categories" to ::queueCategories,
        "POST /api/t-drivers/queue-categories" to ::queueCategories,
        "GET /api/fleet/profile" to ::fleetProfile,
        "GET /api/fleet/invoices" to ::fleetInvoices,
        "POST /api/e-main/session-lock" to ::sessionLock,
        "GET /api/mapy/suggest" to { r -> addressItems(search(r.q("query"), r.q("preferNear")).take(r.q("limit").toIntOrNull() ?: 6)) },
        "GET /api/mapy/geocode" to { r -> addressItems(search(r.q("query"), "").take(r.q("limit").toIntOrNull() ?: 5)) },
        "GET /api/mapy/rgeocode" to ::reverseGeocode,
        "POST /api/mapy/route" to ::route,
        "GET /api/c-favorite-drivers" to ::favorites,
        "POST /api/c-favorite-drivers" to ::favoriteAction,
        "GET /api/c-rides" to ::customerRides,
        "GET /api/c-nearby-cards" to { r -> r.qDouble("lat"); r.qDouble("lon"); JSONObject().put("cards", JSONArray(state.nearbyCards)) },
        "POST /api/analytics" to { r -> JSONObject().also { state.analytics.add(r.body) } },
    )

    init {
        server.createContext("/") { ex -> handle(ex) }
        state.downloadUrl = "$baseUrl/download"
        state.apkUrl = "$baseUrl/download/app.apk"
    }

    fun start() {
        executor = Executors.newFixedThreadPool(4).also { server.executor = it }
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var bytes: ByteArray
        var type = "application/json; charset=utf-8"
        try {
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotBlank() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
            val body = if (text.startsWith("{")) JSONObject(text) else JSONObject()
            val req = Req(ex.requestMethod.uppercase(), path, query, body)
            synchronized(state) { state.requestLog.add("${req.method} ${ex.requestURI}"); state.expireOffers() }
            when {
                path.startsWith("/api/mapy/tiles/") -> { bytes = tile; type = "image/png" }
                path.startsWith("/invoice/") -> { bytes = synchronized(state) { invoicePage(path.removePrefix("/invoice/")) }; type = "text/html; charset=utf-8" }
                else -> {
                    if (synchronized(state) { path in state.downPaths }) refuse(503, "service unavailable")
                    val handler = handlers["${req.method} $path"] ?: refuse(404, "not found: ${req.method} $path")
                    val out = synchronized(state) { handler(req) }
                    if (!out.has("ok")) out.put("ok", true)
                    bytes = out.toString().toByteArray(Charsets.UTF_8)
                }
            }
        } catch (e: Throwable) {
            status = (e as? ApiError)?.status ?: if (e is JSONException) 400 else 500
            val out = (e as? ApiError)?.body ?: JSONObject().put("ok", false).put("error", e.message ?: e.toString())
            bytes = out.toString().toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- sign-in ----

    private fun login(r: Req): JSONObject {
        val account = state.accounts.firstOrNull { it.email.equals(r.b("email"), ignoreCase = true) }
        if (account == null || account.password != r.body.optString("password")) refuse(401, "Invalid email or password")
        val options = JSONArray()
        for (role in listOf("driver", "customer", "fleet", "admin")) {
            val id = account.roles[role] ?: continue
            options.put(JSONObject().put("id", id).put("name", account.name).put("role", role))
        }
        return JSONObject().put("options", options)
    }

    private fun version(r: Req) = JSONObject().put(
        "android",
        JSONObject().put("versionCode", state.versionCode).put("versionName", state.versionName)
            .put("minSupportedVersionCode", state.minSupportedVersionCode).put("downloadUrl", state.downloadUrl)
            .put("apkUrl", state.apkUrl).put("message", state.versionMessage ?: ""),
    )

    private fun sessionValidate(r: Req): JSONObject {
        val id = r.need(r.q("id"), "id")
        val role = r.q("role").lowercase()
        return JSONObject().put("valid", state.accounts.any { it.roles[role] == id })
    }

    private fun lockJson(lock: SessionLock?): Any = lock?.let { l ->
        JSONObject().put("activeDeviceId", l.activeDeviceId).put("activeSince", l.activeSince)
            .put("devices", JSONArray(l.devices.map { JSONObject().put("deviceId", it.deviceId).put("sessionStartedAt", it.sessionStartedAt).put("lastSeenAt", it.lastSeenAt) }))
            .put("pending", l.pending?.let { p -> JSONObject().put("deviceId", p.deviceId).put("requestedAt", p.requestedAt).put("challengerChoice", p.challengerChoice ?: JSONObject.NULL).put("activeChoice", p.activeChoice ?: JSONObject.NULL) } ?: JSONObject.NULL)
    } ?: JSONObject.NULL

    private fun sessionLock(r: Req): JSONObject {
        val driverId = state.driver(r.b("driverId")).id
        val deviceId = r.b("deviceId")
        val result = when (r.b("action")) {
            "claim" -> state.lockClaim(driverId, r.need(deviceId, "deviceId"))
            "touch" -> state.lockTouch(driverId, r.need(deviceId, "deviceId"))
            "status" -> StubState.LockResult(true, state.sessionLocks[driverId]?.pending != null, state.sessionLocks[driverId])
            "choose" -> state.lockChoose(driverId, r.need(deviceId, "deviceId"), r.b("choice"))
            "release" -> { state.lockRelease(driverId, r.need(deviceId, "deviceId")); StubState.LockResult(true, false, state.sessionLocks[driverId]) }
            else -> refuse(400, "unknown action")
        }
        val out = JSONObject().put("ok", result.ok).put("conflict", result.conflict).put("session", lockJson(result.lock))
        // A refused claim or touch still carries conflict and session, with status 409.
        if (!result.ok) throw ApiError(409, result.error ?: "conflict", out.put("error", result.error))
        return out
    }

    // ---- driver ----

    private fun heartbeat(r: Req): JSONObject {
        val status = r.b("status").uppercase()
        if (status !in setOf("FREE", "BUSY", "OFF")) refuse(400, "status must be FREE, BUSY or OFF")
        state.heartbeat(r.b("driverId"), status, r.body.optJSONObject("position")?.latLon(), r.body.optInt("pickupRadiusMeters", 0))
        return JSONObject()
    }

    private fun userSettings(r: Req): JSONObject {
        val d = state.driver(r.q("driverId"))
        val settings = JSONObject(d.settings.toString())
        if (settings.optString("email").isBlank()) state.accounts.firstOrNull { it.roles["driver"] == d.id }?.let { settings.put("email", it.email) }
        return JSONObject().put("settings", settings)
    }

    private fun fleetProfile(r: Req): JSONObject {
        val d = state.driver(r.q("driverId"))
        val fleet = d.fleetId?.let { state.fleets[it] } ?: refuse(404, "driver has no fleet")
        return JSONObject().put("fleet", fleet)
    }

    private fun fleetInvoices(r: Req): JSONObject {
        val d = state.driver(r.q("driverId"))
        return JSONObject().put("invoices", JSONArray(state.invoices.filter { it.optString("driverId") == d.id }.reversed()))
    }

    private fun driverShifts(r: Req): JSONObject {
        val d = state.driver(r.q("driverId"))
        val take = r.q("take").toIntOrNull() ?: 180
        return JSONObject().put("shifts", JSONArray(state.shifts.filter { it.optString("driverId") == d.id }.reversed().take(take)))
    }

    /** mode: approved, pending or all. */
    private fun reviewModeration(r: Req): JSONObject {
        val d = state.driver(r.q("driverId"))
        val mode = r.q("mode").ifBlank { "all" }
        return JSONObject().put("reviews", JSONArray(state.reviews.filter { it.optString("driverId") == d.id && (mode == "all" || it.optString("status") == mode) }.reversed()))
    }

    private fun queueStatus(r: Req): JSONObject {
        val d = state.driver(r.q("driverId"))
        val zone = d.position?.let { state.zoneOf(it) }
            ?: return JSONObject().put("zoneName", JSONObject.NULL).put("zonePolygon", JSONArray()).put("queueAhead", 0).put("queueTotal", 0).put("zoneDriverTotal", 0).put("queuePosition", JSONObject.NULL)
        val inZone = state.drivers.values.filter { it.status != "OFF" && it.position?.let { p -> inPolygon(p, zone.polygon) } == true }
        val queue = inZone.filter { it.status == "FREE" }.sortedBy { it.inZoneSinceMs }
        val pos = queue.indexOfFirst { it.id == d.id }
        return JSONObject().put("zoneName", zone.name)
            .put("zonePolygon", JSONArray(zone.polygon.map { JSONObject().put("lat", it.lat).put("lon", it.lon) }))
            .put("queueAhead", pos.coerceAtLeast(0)).put("queueTotal", queue.size).put("zoneDriverTotal", inZone.size)
            .put("queuePosition", if (pos >= 0) pos + 1 else JSONObject.NULL)
    }

    /** POST takes the six category flags either under "categories" or at the top level. */
    private fun queueCategories(r: Req): JSONObject {
        val d = state.driver(r.q("driverId").ifBlank { r.b("driverId") })
        if (r.method == "POST") {
            val src = r.body.optJSONObject("categories") ?: r.body
            d.queueCategories = JSONObject().apply { listOf("cokoli", "basic", "komfort3", "komfort5", "eko", "business").forEach { put(it, src.optBoolean(it, false)) } }
            state.dispatchWaiting()
        }
        return JSONObject().put("categories", d.queueCategories)
    }

    // ---- orders ----

    private fun place(o: JSONObject?, what: String): Place {
        if (o == null) refuse(400, "missing $what")
        val label = o.optString("label").trim()
        val pos = o.optJSONObject("position")?.latLon() ?: search(label, "").firstOrNull()?.let { LatLon(it.lat, it.lon) } ?: refuse(400, "missing $what position")
        return Place(label.ifBlank { nearest(pos)?.label ?: "%.5f, %.5f".format(Locale.US, pos.lat, pos.lon) }, pos)
    }

    private fun places(a: JSONArray?) = a?.objects().orEmpty().map { place(it, "stop") }

    private fun posJson(p: LatLon) = JSONObject().put("lat", p.lat).put("lon", p.lon)

    private fun placeJson(p: Place) = JSONObject().put("label", p.label).put("position", posJson(p.pos))

    /** The order as the driver's app reads it. */
    private fun driverOrderJson(o: Order, driverId: String): JSONObject {
        val c = state.customers[o.passengerId]
        return JSONObject().put("id", o.id).put("status", o.status).put("passengerName", o.passengerName).put("passengerType", o.passengerType)
            .put("passengerRating", c?.rating ?: JSONObject.NULL).put("passengerOrders", c?.orders ?: JSONObject.NULL)
            .put("passengerCompleted", c?.completed ?: JSONObject.NULL).put("passengerNoShow", c?.noShow ?: JSONObject.NULL)
            .put("passengerFriendNote", state.friendship(driverId, o.passengerId)?.notes?.get(driverId) ?: JSONObject.NULL)
            .put("suspiciousReason", if ((c?.noShow ?: 0) >= 3) "Repeated no-show" else JSONObject.NULL)
            .put("serviceCategory", o.serviceCategory).put("priceCzk", o.priceCzk).put("paymentPreference", o.paymentPreference)
            .put("passengerPosition", posJson(o.pickup.pos))
            .put("pickupLabel", o.pickup.label).put("pickupLat", o.pickup.pos.lat).put("pickupLon", o.pickup.pos.lon)
            .put("dropoffLabel", o.dropoff.label).put("dropoffLat", o.dropoff.pos.lat).put("dropoffLon", o.dropoff.pos.lon)
            .put("routeCacheId", o.routeCacheId).put("driverToPickupRouteCacheId", o.driverToPickupRouteCacheId ?: JSONObject.NULL)
            .put("stops", JSONArray(o.stops.drop(o.stopsReached).map { placeJson(it) }))
    }

    private fun getOrders(r: Req): JSONObject {
        val driverId = r.q("driverId")
        if (driverId.isNotBlank()) {
            state.driver(driverId)
            val order = state.activeOrderOfDriver(driverId)
            return JSONObject().put("order", order?.let { driverOrderJson(it, driverId) } ?: JSONObject.NULL).put("helpSignalState", state.helpState(driverId))
        }
        val passengerId = r.need(r.q("passengerId"), "passengerId")
        val mine = state.orders.filter { it.passengerId == passengerId }
        val order = mine.lastOrNull { !it.terminal } ?: mine.lastOrNull().takeIf { r.q("includeTerminal") in setOf("1", "true") }
            ?: return JSONObject().put("order", JSONObject.NULL)
        val driverName = order.assignedDriverId?.let { state.drivers[it]?.name }
        return JSONObject()
            .put("order", JSONObject().put("id", order.id).put("status", order.status).put("assignedDriverId", order.assignedDriverId))
            .put("routeChangeProposal", order.proposal?.let { p -> JSONObject().put("dropoff", placeJson(p.dropoff)).put("stops", JSONArray(p.stops.map { placeJson(it) })).put("proposedPriceCzk", p.priceCzk).put("createdAt", p.createdAt) } ?: JSONObject.NULL)
            .put("passengerDriverReviewSubmitted", order.reviewSubmitted)
            // Fields without a value are left out: the app reads them with optString, which turns null into "null".
            .put("completedDriverName", if (order.status == "COMPLETED") driverName else null)
            .put("completedDriverId", if (order.status == "COMPLETED") order.assignedDriverId else null)
    }

    private fun postOrders(r: Req): JSONObject {
        val action = r.b("action")
        if (action.isBlank()) return createOrder(r)
        if (action == "driver_help_signal") {
            val d = state.driver(r.b("driverId"))
            state.helpSignals[d.id] = (if (r.b("mode") == "request") "pending" else "idle") to System.currentTimeMillis()
            return JSONObject().put("helpSignalState", state.helpState(d.id))
        }
        if (action == "driver_no_app_create") return createNoAppOrder(r)
        if (action == "passenger_route_change_decision" || action == "passenger_driver_review") {
            val o = state.order(r.b("orderId"))
            if (o.passengerId != r.b("passengerId")) refuse(403, "order belongs to another passenger")
            return if (action == "passenger_route_change_decision") routeChangeDecision(o, r) else driverReview(o, r)
        }
        val driverId = state.driver(r.b("driverId")).id
        // A decline reason may follow the decline itself, when the order has already moved on.
        val o = if (action == "decline_reason" && driverId in state.order(r.b("orderId")).declinedBy) state.order(r.b("orderId")) else state.driverOrder(r.b("orderId"), driverId)
        val out = JSONObject().put("orderId", o.id)
        when (action) {
            "respond" -> {
                if (o.status != "OFFERED" || o.offeredDriverId != driverId) refuse(409, "invalid order state")
                if (r.b("decision") == "accept") {
                    o.status = "ACCEPTED"; o.assignedDriverId = driverId; o.offeredDriverId = null
                    state.drivers[driverId]?.status = "BUSY"
                } else declineOrder(o, driverId, r.b("reason"))
            }
            "decline_reason" -> {
                val reason = r.need(r.b("reason"), "reason")
                if ((driverId to reason) !in o.declineReasons) o.declineReasons.add(driverId to reason)
                if (o.status == "OFFERED" && o.offeredDriverId == driverId) declineOrder(o, driverId, null)
            }
            "arrived_pickup" -> { state.requireStatus(o, "ACCEPTED", "ARRIVED_PICKUP"); o.status = "ARRIVED_PICKUP" }
            "start_ride" -> { state.requireStatus(o, "ACCEPTED", "ARRIVED_PICKUP"); o.status = "IN_PROGRESS" }
            "driver_reached_stop" -> {
                state.requireStatus(o, "IN_PROGRESS")
                if (o.stopsReached >= o.stops.size) refuse(409, "no stop left")
                o.stopsReached += 1
                o.routeCacheId = state.remainingRoute(o, o.stops[o.stopsReached - 1].pos)
            }
            "outcome" -> outcome(o, r, out)
            "cancel_from_pickup" -> {
                state.requireStatus(o, "ARRIVED_PICKUP")
                val reason = r.need(r.b("reason"), "reason")
                o.status = "CANCELLED_BY_DRIVER"; o.cancelReason = reason
                val day = 24 * 3600_000L
                when (reason) {
                    "no_show" -> state.customers[o.passengerId]?.let { it.noShow += 1 }
                    "block_12h" -> state.blocks[driverId to o.passengerId] = System.currentTimeMillis() + day / 2
                    "block_forever" -> state.blocks[driverId to o.passengerId] = Long.MAX_VALUE
                }
                state.finishOrderForDriver(o)
            }
            "driver_route_change_propose" -> {
                state.requireStatus(o, "ACCEPTED", "ARRIVED_PICKUP", "IN_PROGRESS")
                val dropoff = place(r.body.optJSONObject("dropoff"), "dropoff")
                val stops = places(r.body.optJSONArray("stops"))
                val price = priceForMeters(pathMeters(listOf(o.pickup.pos) + stops.map { it.pos } + dropoff.pos))
                o.proposal = RouteChangeProposal(dropoff, stops, price, now())
                out.put("proposedPriceCzk", price)
            }
            "driver_route_recalc" -> {
                state.requireStatus(o, "ACCEPTED", "ARRIVED_PICKUP", "IN_PROGRESS")
                val at = state.drivers[driverId]?.position
                if (o.status != "IN_PROGRESS" && at != null) o.driverToPickupRouteCacheId = state.newRoute(listOf(at, o.pickup.pos))
                o.routeCacheId = state.remainingRoute(o, at)
                out.put("routeCacheId", o.routeCacheId).put("driverToPickupRouteCacheId", o.driverToPickupRouteCacheId ?: JSONObject.NULL)
            }
            else -> refuse(400, "unknown action: $action")
        }
        return out.put("status", o.status)
    }

    private fun declineOrder(o: Order, driverId: String, reason: String?) {
        if (!reason.isNullOrBlank()) o.declineReasons.add(driverId to reason)
        o.declinedBy.add(driverId)
        o.status = "SEARCHING"; o.offeredDriverId = null; o.driverToPickupRouteCacheId = null
        state.dispatch(o)
    }

    private fun createOrder(r: Req): JSONObject {
        val c = state.customer(r.need(r.b("passengerId"), "passengerId"))
        if (state.orders.any { it.passengerId == c.id && !it.terminal }) refuse(409, "passenger already has an active order")
        val requested = r.b("requestedDriverId").ifBlank { null }?.also { state.driver(it) }
        val o = state.createOrder(
            passengerId = c.id, passengerName = r.b("passengerName").takeIf { it.isNotBlank() && it != "null" } ?: c.name,
            passengerType = r.b("passengerType").ifBlank { "new" }, serviceCategory = r.b("serviceCategory").ifBlank { "cokoli" },
            paymentPreference = r.b("paymentPreference").ifBlank { "cash_before" }, pickup = place(r.body.optJSONObject("pickup"), "pickup"),
            dropoff = place(r.body.optJSONObject("dropoff"), "dropoff"), stops = places(r.body.optJSONArray("stops")), requestedDriverId = requested,
            givenPrice = if (r.body.has("priceCzk") && !r.body.isNull("priceCzk")) r.body.optInt("priceCzk") else null,
        )
        o.driverPrefs = r.body.optJSONObject("driverPrefs")
        state.dispatch(o)
        return JSONObject().put("orderId", o.id).put("routeCacheId", o.routeCacheId).put("priceCzk", o.priceCzk).put("status", o.status)
    }

    /** The driver takes a customer without the app on board: the ride starts at the pickup, already arrived. */
    private fun createNoAppOrder(r: Req): JSONObject {
        val d = state.driver(r.b("driverId"))
        if (state.activeOrderOfDriver(d.id) != null) refuse(409, "driver already has an active order")
        val name = listOf(r.b("customerFirstName"), r.b("customerLastName")).filter { it.isNotBlank() }.joinToString(" ")
        val given = if (r.body.has("priceCzk") && !r.body.isNull("priceCzk")) r.body.optInt("priceCzk") else null
        val o = state.createOrder(
            passengerId = r.need(r.b("customerEmail"), "customerEmail"), passengerName = name.ifBlank { "Customer" }, passengerType = "no_app",
            serviceCategory = "no_app_customer", paymentPreference = r.b("paymentPreference").ifBlank { "cash_before" },
            pickup = place(r.body.optJSONObject("pickup"), "pickup"), dropoff = place(r.body.optJSONObject("dropoff"), "dropoff"),
            stops = emptyList(), requestedDriverId = d.id, givenPrice = given,
        )
        o.status = "ARRIVED_PICKUP"; o.assignedDriverId = d.id; d.status = "BUSY"
        return JSONObject().put("orderId", o.id).put("routeCacheId", o.routeCacheId).put("priceCzk", o.priceCzk)
    }

    private fun outcome(o: Order, r: Req, out: JSONObject) {
        state.requireStatus(o, "IN_PROGRESS")
        o.status = "COMPLETED"
        o.outcome = JSONObject(r.body.toString())
        val rating = if (r.body.has("passengerRating")) r.body.optInt("passengerRating") else null
        state.customers[o.passengerId]?.let { c ->
            if (rating != null) c.rating = ((c.rating ?: rating.toDouble()) * c.completed + rating) / (c.completed + 1)
            c.completed += 1
        }
        val amount = if (r.body.has("earningsCzk")) r.body.optInt("earningsCzk") else o.priceCzk
        val invoice = state.addInvoice(o, r.b("paymentMode").ifBlank { o.paymentPreference }, amount)
        out.put("invoiceId", invoice.getString("id"))
        if (o.passengerType == "no_app") out.put("noAppInvoicePath", "/invoice/" + invoice.getString("id"))
        state.finishOrderForDriver(o)
    }

    private fun routeChangeDecision(o: Order, r: Req): JSONObject {
        val p = o.proposal ?: refuse(409, "no route change proposal")
        o.proposal = null
        if (r.b("decision") != "accept") return JSONObject().put("orderId", o.id)
        o.dropoff = p.dropoff
        o.stops = o.stops.take(o.stopsReached) + p.stops
        o.priceCzk = p.priceCzk
        o.routeCacheId = state.remainingRoute(o, o.assignedDriverId?.let { state.drivers[it]?.position })
        return JSONObject().put("orderId", o.id).put("routeCacheId", o.routeCacheId).put("priceCzk", o.priceCzk)
    }

    /** A review is approved at once when it rates 4 or 5 and has text; otherwise it waits for moderation. */
    private fun driverReview(o: Order, r: Req): JSONObject {
        state.requireStatus(o, "COMPLETED")
        if (o.reviewSubmitted) refuse(409, "review already submitted")
        val driverId = o.assignedDriverId ?: refuse(409, "invalid order state")
        val rating = r.body.optInt("driverRating", 5).coerceIn(1, 5)
        val text = r.b("note")
        state.reviews.add(
            JSONObject().put("id", state.nextId("rev")).put("driverId", driverId).put("orderId", o.id).put("passengerId", o.passengerId)
                .put("rating", rating).put("text", text).put("status", if (rating >= 4 && text.isNotBlank()) "approved" else "pending").put("createdAt", now()),
        )
        state.shifts.lastOrNull { it.optString("driverId") == driverId }?.let { it.put("stars", rating) }
        o.reviewSubmitted = true
        if (r.body.optBoolean("addFavorite", false)) state.addFavorite(o.passengerId, driverId)
        return JSONObject()
    }

    // ---- chat ----

    private fun chatOrder(r: Req, userId: String, role: String): Order {
        val o = state.order(r.need(r.q("orderId").ifBlank { r.b("orderId") }, "orderId"))
        val allowed = (role == "driver" && o.assignedDriverId == userId) || (role in setOf("customer", "passenger") && o.passengerId == userId)
        if (!allowed) refuse(403, "not a party of this order")
        return o
    }

    private fun getChat(r: Req): JSONObject {
        val o = chatOrder(r, r.q("userId"), r.q("role").ifBlank { "driver" })
        return JSONObject().put("messages", JSONArray(o.chat.map { m ->
            JSONObject().put("id", m.id).put("senderRole", m.senderRole).put("text", m.text).put("imageDataUrl", m.imageDataUrl).put("createdAt", m.createdAt)
        }))
    }

    private fun postChat(r: Req): JSONObject {
        val role = r.b("role").ifBlank { "driver" }
        val o = chatOrder(r, r.b("userId"), role)
        val text = r.b("text").ifBlank { null }
        val image = r.b("imageDataUrl").ifBlank { null }
        if (text == null && image == null) refuse(400, "empty message")
        val m = ChatMessage(state.nextId("msg"), role, r.b("userId"), text, image, now())
        o.chat.add(m)
        return JSONObject().put("id", m.id)
    }

    // ---- routes and addresses ----

    private fun routeJson(points: List<LatLon>) = JSONObject()
        .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray(points.map { JSONArray().put(it.lon).put(it.lat) })))

    /** Straight lines through the given points, cached so the id can be read back from route-cache. */
    private fun route(r: Req): JSONObject {
        val points = r.body.optJSONArray("points")?.objects().orEmpty().mapNotNull { it.latLon() }
        if (points.size < 2) refuse(400, "at least two points needed")
        val meters = pathMeters(points)
        return JSONObject().put("routeId", state.newRoute(points)).put("distanceMeters", meters.roundToInt())
            .put("priceCzk", priceForMeters(meters)).put("response", routeJson(points))
    }

    private fun routeCache(r: Req): JSONObject {
        val id = r.need(r.q("routeCacheId").ifBlank { r.q("id") }, "routeCacheId")
        val points = state.routes[id] ?: refuse(404, "route not found")
        return JSONObject().put("routeCacheId", id).put("distanceMeters", pathMeters(points).roundToInt())
            .put("points", JSONArray(points.map { posJson(it) })).put("response", routeJson(points))
    }

    /** Substring match (case and accents ignored) over the address table, nearest to preferNear ("lon,lat") first. */
    private fun search(query: String, preferNear: String): List<Address> {
        val q = foldForSearch(query)
        if (q.isBlank()) return emptyList()
        val hits = state.addresses.filter { foldForSearch(it.label).contains(q) }
        val near = preferNear.split(",").mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }?.let { LatLon(it[1], it[0]) }
        return if (near == null) hits else hits.sortedBy { haversineMeters(near, LatLon(it.lat, it.lon)) }
    }

    private fun nearest(p: LatLon) = state.addresses.minByOrNull { haversineMeters(p, LatLon(it.lat, it.lon)) }

    private fun addressItems(list: List<Address>) = JSONObject().put(
        "response",
        JSONObject().put("items", JSONArray(list.map { a ->
            JSONObject().put("name", a.name).put("label", a.label).put("location", a.location).put("position", JSONObject().put("lon", a.lon).put("lat", a.lat))
        })),
    )

    private fun reverseGeocode(r: Req) = addressItems(listOfNotNull(nearest(LatLon(r.qDouble("lat"), r.qDouble("lon")))))

    /**
     * Each tile path gets this same 256-pixel PNG, whatever its mapset, zoom or x/y; it is built
     * once, on first use, and is a plain fill with a thin border. An XYZ tile server, such as the
     * one osmdroid's XYTileSource reads through apiTileSource, instead returns the picture of the
     * square that was asked for. So with this stub the map shows a grid of identical squares.
     */
    private val tile: ByteArray by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0xEE, 0xEC, 0xE6); g.fillRect(0, 0, 256, 256)
        g.color = Color(0xD0, 0xCC, 0xC4); g.drawRect(0, 0, 255, 255)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- customer ----

    private fun driversNear(r: Req): List<Pair<Driver, Double>> {
        val at = LatLon(r.qDouble("lat"), r.qDouble("lon"))
        return state.drivers.values.filter { it.status != "OFF" }
            .mapNotNull { d -> d.position?.let { d to haversineMeters(at, it) } }.filter { it.second <= state.nearbyRadiusMeters }
    }

    /** Categories: those of FREE drivers whose pickup radius covers the point ("cokoli" when there is any). */
    private fun availability(r: Req): JSONObject {
        val near = driversNear(r)
        val covering = near.filter { (d, dist) -> d.status == "FREE" && dist <= d.radiusMeters }.map { it.first }
        val categories = (if (covering.isEmpty()) emptyList() else listOf("cokoli")) + covering.flatMap { it.categories }.distinct()
        return JSONObject().put("categories", JSONArray(categories)).put("nearbyDriverCount", near.size)
            .put("freeDriverCount", near.count { it.first.status == "FREE" }).put("busyDriverCount", near.count { it.first.status == "BUSY" })
    }

    /** Drivers on duty within nearbyRadiusMeters; excludeDriverId (or driverId) leaves the asking driver out. */
    private fun nearbyMap(r: Req): JSONObject {
        val self = r.q("excludeDriverId").ifBlank { r.q("driverId") }
        return JSONObject().put("drivers", JSONArray(driversNear(r).filter { it.first.id != self }.map { (d, dist) ->
            JSONObject().put("driverId", d.id).put("name", d.name).put("status", d.status).put("lat", d.position!!.lat).put("lon", d.position!!.lon)
                .put("position", posJson(d.position!!)).put("distanceMeters", dist.roundToInt()).put("vehicle", d.vehicle).put("categories", JSONArray(d.categories))
        }))
    }

    private fun favorites(r: Req): JSONObject {
        val c = state.customer(r.q("passengerId"))
        return JSONObject().put("favorites", JSONArray(state.favorites[c.id].orEmpty().mapNotNull { state.drivers[it] }.map { d ->
            val online = d.status != "OFF"
            JSONObject().put("driverId", d.id).put("name", d.name).put("firstName", d.name.substringBefore(" ")).put("vehicle", d.vehicle)
                .put("approved", state.friendship(c.id, d.id) != null).put("online", online).put("statusLabel", if (online) "online" else "offline")
        }))
    }

    private fun favoriteAction(r: Req): JSONObject {
        val c = state.customer(r.b("passengerId"))
        when (r.b("action")) {
            "remove" -> if (state.favorites[c.id]?.remove(r.b("driverId")) != true) refuse(404, "driver is not a favourite")
            "add_by_ref" -> {
                val code = r.need(r.b("refCode"), "refCode")
                val d = state.drivers.values.firstOrNull { it.refCode == code } ?: refuse(404, "no driver with this code")
                state.addFavorite(c.id, d.id)
            }
            else -> refuse(400, "unknown action")
        }
        return JSONObject()
    }

    private fun customerRides(r: Req): JSONObject {
        val c = state.customer(r.q("passengerId"))
        val labels = mapOf("cash_before" to "Cash", "cash" to "Cash", "qr_before" to "QR", "qr" to "QR", "card_gateway" to "Card", "card" to "Card")
        return JSONObject().put("rides", JSONArray(state.invoices.filter { it.optString("passengerId") == c.id }.reversed().map { inv ->
            val d = state.drivers[inv.optString("driverId")]
            JSONObject().put("orderId", inv.optString("orderId")).put("pickupLabel", inv.optString("pickupLabel")).put("dropoffLabel", inv.optString("dropoffLabel"))
                .put("rideDate", inv.optString("rideDate")).put("issuedAt", inv.optString("issuedAt")).put("finishedAt", inv.optString("finishedAt"))
                .put("priceCzk", inv.optInt("ridePriceCzk")).put("paymentLabel", labels[inv.optString("paymentMethod")] ?: inv.optString("paymentMethod"))
                .put("driverName", d?.name).put("vehiclePlate", d?.plate)
                .put("invoiceId", inv.optString("id")).put("invoiceNumber", inv.optString("number"))
        }))
    }

    private fun invoicePage(id: String): ByteArray {
        val inv = state.invoices.firstOrNull { it.optString("id") == id } ?: refuse(404, "invoice not found")
        return ("<html><body><h1>Invoice ${inv.optString("number")}</h1><p>${inv.optString("pickupLabel")} &rarr; ${inv.optString("dropoffLabel")}</p>" +
            "<p>${inv.optInt("ridePriceCzk")} CZK, ${inv.optString("paymentMethod")}, ${inv.optString("issuedAt")}</p></body></html>").toByteArray(Charsets.UTF_8)
    }

    // ---- direct ride ----

    private fun directRide(r: Req): JSONObject {
        val nowMs = System.currentTimeMillis()
        if (r.b("action") == "generate") {
            val d = state.driver(r.b("driverId"))
            val t = DirectRideToken("direct:" + state.newToken(), d.id, nowMs, nowMs + state.directRideTtlMs, state.newToken().take(16))
            state.directRideTokens[t.payload] = t
            return JSONObject().put("refCode", d.refCode).put("payload", t.payload).put("issuedAtMs", t.issuedAtMs).put("expiresAt", iso(t.expiresAtMs))
        }
        if (r.b("action") != "verify") refuse(400, "unknown action")
        state.customer(r.b("passengerId"))
        val t = state.directRideTokens[r.b("payload")] ?: refuse(404, "unknown QR code")
        if (t.expiresAtMs < nowMs) refuse(410, "QR code expired")
        val d = state.driver(t.driverId)
        return JSONObject().put("driverId", d.id).put("driverName", d.name).put("refCode", d.refCode).put("issuedAtMs", t.issuedAtMs)
            .put("proof", t.proof).put("expiresAt", iso(t.expiresAtMs))
    }

    // ---- friends ----

    private fun friendSections(r: Req): JSONObject {
        val me = state.driver(r.q("driverId")).id
        fun other(f: FriendRequest) = if (f.requesterId == me) f.receiverId to f.receiverRole else f.requesterId to f.requesterRole
        fun line(id: String, role: String) = if (role == "driver") state.drivers[id]?.vehicle.orEmpty() else ""
        fun row(f: FriendRequest): JSONObject {
            val (id, role) = other(f)
            return JSONObject().put("requestId", f.id).put("firstName", state.displayName(id, role).orEmpty().substringBefore(" ")).put("vehicleLine", line(id, role))
        }
        val mine = state.friendRequests.filter { it.requesterId == me || it.receiverId == me }
        val incoming = mine.filter { it.status == "pending" && it.receiverId == me }
        val friends = mine.filter { it.status == "accepted" }
        return JSONObject().put(
            "sections",
            JSONObject()
                .put("incomingPassenger", JSONArray(incoming.filter { it.requesterRole == "customer" }.map { row(it) }))
                .put("incomingDriver", JSONArray(incoming.filter { it.requesterRole == "driver" }.map { row(it) }))
                .put("friendsPassenger", JSONArray(friends.filter { other(it).second == "customer" }.map { row(it).put("note", it.notes[me].orEmpty()) }))
                .put("friendsDriver", JSONArray(friends.filter { other(it).second == "driver" }.map { row(it).put("note", it.notes[me].orEmpty()) }))
                .put("outgoing", JSONArray(mine.filter { it.status == "pending" && it.requesterId == me }.map { f ->
                    JSONObject().put("requestId", f.id).put("firstName", state.displayName(f.receiverId, f.receiverRole).orEmpty().substringBefore(" "))
                        .put("referenceCode", if (f.receiverRole == "driver") state.drivers[f.receiverId]?.refCode.orEmpty() else "")
                })),
        )
    }

    private fun friendAction(r: Req): JSONObject {
        if (r.b("action") == "send") {
            val from = r.need(r.b("requesterId"), "requesterId")
            val to = r.need(r.b("receiverId"), "receiverId")
            if (from == to) refuse(400, "cannot befriend yourself")
            if (state.displayName(from, r.b("requesterRole")) == null || state.displayName(to, r.b("receiverRole")) == null) refuse(404, "unknown user")
            if (state.friendRequests.any { it.status in setOf("pending", "accepted") && setOf(it.requesterId, it.receiverId) == setOf(from, to) }) refuse(409, "request already exists")
            val f = FriendRequest(state.nextId("fr"), from, r.b("requesterRole"), to, r.b("receiverRole"), "pending")
            state.friendRequests.add(f)
            return JSONObject().put("requestId", f.id)
        }
        val f = state.friendRequests.firstOrNull { it.id == r.b("requestId") } ?: refuse(404, "request not found")
        val actor = r.b("actorId")
        if (actor != f.requesterId && actor != f.receiverId) refuse(403, "not your request")
        when (r.b("action")) {
            "respond" -> {
                if (f.status != "pending" || actor != f.receiverId) refuse(409, "request is not waiting for you")
                f.status = if (r.b("decision") == "accept") "accepted" else "rejected"
            }
            "cancel" -> { if (f.status != "pending" || actor != f.requesterId) refuse(409, "request cannot be cancelled"); f.status = "cancelled" }
            "remove" -> { if (f.status != "accepted") refuse(409, "not friends"); f.status = "removed" }
            "note" -> { if (f.status != "accepted") refuse(409, "not friends"); f.notes[actor] = r.b("note") }
            else -> refuse(400, "unknown action")
        }
        return JSONObject().put("status", f.status)
    }

    private fun friendSearch(r: Req): JSONObject {
        val code = r.need(r.q("licenseCode"), "licenseCode")
        val d = state.drivers.values.firstOrNull { it.licenseCode.equals(code, ignoreCase = true) || it.refCode == code }
        if (d != null && d.id == r.q("selfDriverId")) refuse(400, "this is your own code")
        return JSONObject().put("driver", d?.let { JSONObject().put("driverId", it.id).put("name", it.name) } ?: JSONObject.NULL)
    }
}
