// Test/start stand-in for the app's HTTP API: the live in-memory state and the rules that move it.
package cz.valbetia.stubs

import org.json.JSONObject
import java.util.UUID

/** A refusal: served as {"ok": false, "error": message} (or the given body) with the given 4xx status. */
class ApiError(val status: Int, message: String, val body: JSONObject? = null) : RuntimeException(message)

fun refuse(status: Int, message: String): Nothing = throw ApiError(status, message)

/**
 * All the server's data, public so tests can inspect and steer it. Every handler runs under
 * synchronized(state), so tests touching it from another thread should do the same.
 */
class StubState(seed: Seed) {
    val accounts = seed.accounts.toMutableList()
    val drivers = seed.drivers.associateBy { it.id }.toMutableMap()
    val customers = seed.customers.associateBy { it.id }.toMutableMap()
    val fleets = seed.fleets.toMutableMap()
    val addresses = seed.addresses.toMutableList()
    val zones = seed.zones.toMutableList()
    val friendRequests = seed.friendRequests.toMutableList()
    val favorites = seed.favorites.mapValues { it.value.toMutableList() }.toMutableMap()
    val invoices = seed.invoices.toMutableList()
    val shifts = seed.shifts.toMutableList()
    val reviews = seed.reviews.toMutableList()
    val nearbyCards = seed.nearbyCards.toMutableList()

    val orders = mutableListOf<Order>()
    /** Route cache: id -> points (straight lines through them). */
    val routes = mutableMapOf<String, List<LatLon>>()
    val heartbeats = mutableListOf<Heartbeat>()
    val analytics = mutableListOf<JSONObject>()
    val sessionLocks = mutableMapOf<String, SessionLock>()
    /** driverId -> (state, since ms); state is idle, pending, accepted or arrived. */
    val helpSignals = mutableMapOf<String, Pair<String, Long>>()
    val directRideTokens = mutableMapOf<String, DirectRideToken>()
    /** (driverId, passengerId) -> blocked until ms; such orders are never offered to that driver. */
    val blocks = mutableMapOf<Pair<String, String>, Long>()
    /** Paths (e.g. "/api/mapy/route") answered with 503 while listed: a service that is down. */
    val downPaths = mutableSetOf<String>()
    /** Every request seen, as "METHOD /path?query". */
    val requestLog = mutableListOf<String>()

    // /api/mobile/version answers from these.
    var versionCode = 100L
    var versionName = "1.0.0"
    var minSupportedVersionCode = 1L
    var downloadUrl = "http://127.0.0.1/download"
    var apkUrl = "http://127.0.0.1/download/app.apk"
    var versionMessage: String? = "Je dostupná nová verze aplikace."

    /** Help signal: pending -> accepted after one step, -> arrived after two steps. */
    var helpSignalStepMs = 10_000L
    /** A session lock whose active device was not seen for this long is taken over without conflict. */
    var sessionStaleMs = 90_000L
    var directRideTtlMs = 5 * 60_000L
    /** An offer not answered for this long counts as declined and passes to the next driver. */
    var offerTimeoutMs = 30_000L
    /** Radius around a point in which drivers count as nearby for the customer's map and availability. */
    var nearbyRadiusMeters = 10_000.0

    private var seq = 0
    fun nextId(prefix: String) = "$prefix-${++seq}"

    fun driver(id: String) = drivers[id.trim()] ?: refuse(404, "unknown driver")
    fun customer(id: String) = customers[id.trim()] ?: refuse(404, "unknown passenger")
    fun order(id: String) = orders.firstOrNull { it.id == id.trim() } ?: refuse(404, "order not found")

    fun newRoute(points: List<LatLon>): String = nextId("route").also { routes[it] = points }

    // ---- orders ----

    fun createOrder(
        passengerId: String, passengerName: String, passengerType: String, serviceCategory: String, paymentPreference: String,
        pickup: Place, dropoff: Place, stops: List<Place>, requestedDriverId: String?, givenPrice: Int? = null,
    ): Order {
        val points = listOf(pickup.pos) + stops.map { it.pos } + dropoff.pos
        val order = Order(
            id = nextId("ord"), passengerId = passengerId, passengerName = passengerName, passengerType = passengerType,
            serviceCategory = serviceCategory, paymentPreference = paymentPreference, pickup = pickup, dropoff = dropoff,
            stops = stops, priceCzk = givenPrice ?: priceForMeters(pathMeters(points)), routeCacheId = newRoute(points),
            requestedDriverId = requestedDriverId,
        )
        orders.add(order)
        customers[passengerId]?.let { it.orders += 1 }
        return order
    }

    fun activeOrderOfDriver(driverId: String) = orders.firstOrNull {
        !it.terminal && (it.assignedDriverId == driverId || (it.status == "OFFERED" && it.offeredDriverId == driverId))
    }

    /**
     * Offers a waiting order to the nearest FREE driver without another order whose pickup radius covers
     * the pickup, whose vehicle and queue categories take the order's category, who has not declined it
     * and has not blocked the passenger. A requested driver (direct ride, favourite) is the only candidate.
     */
    fun dispatch(order: Order) {
        if (order.status != "SEARCHING") return
        val nowMs = System.currentTimeMillis()
        val candidate = drivers.values
            .filter { d -> order.requestedDriverId == null || d.id == order.requestedDriverId }
            .filter { d -> d.status == "FREE" && d.id !in order.declinedBy && activeOrderOfDriver(d.id) == null }
            .filter { d -> (blocks[d.id to order.passengerId] ?: 0L) < nowMs && takesCategory(d, order.serviceCategory) }
            .mapNotNull { d -> d.position?.let { d to haversineMeters(it, order.pickup.pos) } }
            .filter { (d, dist) -> order.requestedDriverId != null || dist <= d.radiusMeters }
            .minByOrNull { it.second }?.first ?: return
        order.status = "OFFERED"
        order.offeredDriverId = candidate.id
        order.offeredAtMs = nowMs
        order.driverToPickupRouteCacheId = newRoute(listOf(candidate.position!!, order.pickup.pos))
    }

    fun dispatchWaiting() = orders.filter { it.status == "SEARCHING" }.forEach { dispatch(it) }

    /** Runs before every request: unanswered offers time out and go to the next driver. */
    fun expireOffers() {
        val nowMs = System.currentTimeMillis()
        orders.filter { it.status == "OFFERED" && nowMs - it.offeredAtMs > offerTimeoutMs }.forEach { o ->
            o.offeredDriverId?.let { o.declinedBy.add(it) }
            o.status = "SEARCHING"; o.offeredDriverId = null; o.driverToPickupRouteCacheId = null
            dispatch(o)
        }
    }

    private fun takesCategory(d: Driver, category: String): Boolean {
        val c = category.trim().lowercase()
        if (c.isBlank() || c == "cokoli") return true
        val q = d.queueCategories
        return c in d.categories && (q.optBoolean("cokoli", false) || q.optBoolean(c, false))
    }

    /** The order offered to or held by a driver, who must be the one acting on it. */
    fun driverOrder(orderId: String, driverId: String): Order {
        val order = order(orderId)
        if (order.assignedDriverId != driverId.trim() && order.offeredDriverId != driverId.trim()) refuse(403, "order belongs to another driver")
        return order
    }

    fun requireStatus(order: Order, vararg allowed: String) {
        if (order.status !in allowed) refuse(409, "invalid order state")
    }

    fun finishOrderForDriver(order: Order) {
        order.assignedDriverId?.let { drivers[it]?.status = "FREE" }
        order.proposal = null
        dispatchWaiting()
    }

    /** Route of the rest of a ride: from the driver (if known) through the stops still ahead to the dropoff. */
    fun remainingRoute(order: Order, from: LatLon?): String {
        val start = if (order.status == "IN_PROGRESS") from ?: order.pickup.pos else order.pickup.pos
        return newRoute(listOf(start) + order.stops.drop(order.stopsReached).map { it.pos } + order.dropoff.pos)
    }

    /** Closes a ride: invoice for the driver's statistics and the passenger's rides, shift earnings. */
    fun addInvoice(order: Order, paymentMethod: String, amountCzk: Int): JSONObject {
        val id = nextId("inv")
        val stamp = now()
        val invoice = JSONObject()
            .put("id", id).put("number", "2025-" + (invoices.size + 1).toString().padStart(5, '0')).put("orderId", order.id)
            .put("driverId", order.assignedDriverId).put("passengerId", order.passengerId)
            .put("pickupLabel", order.pickup.label).put("dropoffLabel", order.dropoff.label)
            .put("issuedAt", stamp).put("rideDate", stamp.substring(0, 10)).put("finishedAt", stamp)
            .put("ridePriceCzk", amountCzk).put("platformFeeCzk", (amountCzk * 0.1).toInt()).put("paymentMethod", paymentMethod)
        invoices.add(invoice)
        shifts.lastOrNull { it.optString("driverId") == order.assignedDriverId && it.optString("endedAt").isBlank() }
            ?.let { it.put("amountCzk", it.optInt("amountCzk") + amountCzk) }
        return invoice
    }

    // ---- driver presence ----

    fun heartbeat(driverId: String, status: String, pos: LatLon?, radius: Int) {
        val d = driver(driverId)
        val nowMs = System.currentTimeMillis()
        heartbeats.add(Heartbeat(d.id, status, pos?.lat ?: Double.NaN, pos?.lon ?: Double.NaN, radius, nowMs))
        // A driver with a ride in hand stays BUSY whatever the app reports.
        val busyWithOrder = orders.any { !it.terminal && it.assignedDriverId == d.id }
        val next = if (busyWithOrder && status == "FREE") "BUSY" else status
        if (d.status == "OFF" && next != "OFF") shifts.add(JSONObject().put("id", nextId("shift")).put("driverId", d.id).put("startedAt", now()).put("endedAt", "").put("amountCzk", 0).put("stars", 0))
        if (d.status != "OFF" && next == "OFF") shifts.lastOrNull { it.optString("driverId") == d.id && it.optString("endedAt").isBlank() }?.put("endedAt", now())
        val wasInZone = d.position?.let { zoneOf(it) }
        d.status = next
        if (pos != null) d.position = pos
        d.radiusMeters = radius
        val zone = d.position?.let { zoneOf(it) }
        if (zone != null && zone != wasInZone) d.inZoneSinceMs = nowMs
        if (next == "FREE") dispatchWaiting()
    }

    fun zoneOf(p: LatLon) = zones.firstOrNull { inPolygon(p, it.polygon) }

    fun helpState(driverId: String): String {
        val (state, since) = helpSignals[driverId] ?: return "idle"
        if (state == "idle") return state
        val steps = (System.currentTimeMillis() - since) / helpSignalStepMs.coerceAtLeast(1)
        return when {
            steps >= 2 -> "arrived"
            steps >= 1 -> "accepted"
            else -> "pending"
        }
    }

    // ---- session lock ----

    /** Result of a lock action: ok, conflict, the lock as it now stands. */
    data class LockResult(val ok: Boolean, val conflict: Boolean, val lock: SessionLock?, val error: String? = null)

    private fun seen(lock: SessionLock, deviceId: String) {
        val nowMs = System.currentTimeMillis()
        val dev = lock.devices.firstOrNull { it.deviceId == deviceId }
        if (dev == null) lock.devices.add(SessionDevice(deviceId, now(), now(), nowMs)) else { dev.lastSeenAt = now(); dev.lastSeenMs = nowMs }
    }

    private fun activate(driverId: String, deviceId: String): SessionLock {
        val lock = sessionLocks.getOrPut(driverId) { SessionLock(deviceId, now()) }
        if (lock.activeDeviceId != deviceId) { lock.activeDeviceId = deviceId; lock.activeSince = now() }
        lock.pending = null
        seen(lock, deviceId)
        return lock
    }

    fun lockClaim(driverId: String, deviceId: String): LockResult {
        val lock = sessionLocks[driverId]
        val active = lock?.devices?.firstOrNull { it.deviceId == lock.activeDeviceId }
        val stale = active == null || System.currentTimeMillis() - active.lastSeenMs > sessionStaleMs
        if (lock == null || lock.activeDeviceId == deviceId || stale) return LockResult(true, false, activate(driverId, deviceId))
        if (lock.pending?.deviceId != deviceId) lock.pending = SessionPending(deviceId, now())
        seen(lock, deviceId)
        return LockResult(false, true, lock, "driver session is active on another device")
    }

    fun lockTouch(driverId: String, deviceId: String): LockResult {
        val lock = sessionLocks[driverId] ?: return LockResult(true, false, activate(driverId, deviceId))
        if (lock.activeDeviceId != deviceId) {
            seen(lock, deviceId)
            return LockResult(false, true, lock, "driver session is active on another device")
        }
        seen(lock, deviceId)
        return LockResult(true, lock.pending != null, lock)
    }

    /**
     * The first choice decides: the challenger choosing "this" or the active device choosing "other"
     * moves the lock to the challenger; the other two choices keep it where it is. Either way the
     * conflict is closed.
     */
    fun lockChoose(driverId: String, deviceId: String, choice: String): LockResult {
        val lock = sessionLocks[driverId] ?: refuse(404, "no session")
        val pending = lock.pending ?: return LockResult(true, false, lock)
        val c = choice.trim().lowercase()
        if (c != "this" && c != "other") refuse(400, "choice must be this or other")
        when (deviceId) {
            pending.deviceId -> pending.challengerChoice = c
            lock.activeDeviceId -> pending.activeChoice = c
            else -> refuse(403, "device not part of the conflict")
        }
        val toChallenger = pending.challengerChoice == "this" || pending.activeChoice == "other"
        if (toChallenger) activate(driverId, pending.deviceId) else lock.pending = null
        return LockResult(true, false, lock)
    }

    fun lockRelease(driverId: String, deviceId: String) {
        val lock = sessionLocks[driverId] ?: return
        lock.devices.removeAll { it.deviceId == deviceId }
        if (lock.pending?.deviceId == deviceId) lock.pending = null
        if (lock.activeDeviceId == deviceId) {
            val next = lock.pending?.deviceId
            if (next != null) activate(driverId, next) else sessionLocks.remove(driverId)
        }
    }

    // ---- friends and favourites ----

    fun displayName(id: String, role: String) = if (role == "driver") drivers[id]?.name else customers[id]?.name

    fun addFavorite(passengerId: String, driverId: String) {
        val list = favorites.getOrPut(passengerId) { mutableListOf() }
        if (driverId !in list) list.add(driverId)
        // A favourite is also a friend request to the driver; "approved" reflects its acceptance.
        if (friendRequests.none { it.status in setOf("pending", "accepted") && setOf(it.requesterId, it.receiverId) == setOf(passengerId, driverId) }) {
            friendRequests.add(FriendRequest(nextId("fr"), passengerId, "customer", driverId, "driver", "pending"))
        }
    }

    fun friendship(a: String, b: String) = friendRequests.firstOrNull { it.status == "accepted" && setOf(it.requesterId, it.receiverId) == setOf(a, b) }

    fun newToken() = UUID.randomUUID().toString().replace("-", "")
}
