// Test/start stand-in for the app's HTTP API: the in-memory model, the seed reader and geo helpers.
package cz.valbetia.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.Normalizer
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A login: per-role ids, e.g. {"driver": "drv-1", "customer": "cus-1"}. */
data class Account(val email: String, val password: String, val name: String, val roles: Map<String, String>)

data class LatLon(val lat: Double, val lon: Double)

data class Driver(
    val id: String,
    val name: String,
    val refCode: String,
    val licenseCode: String,
    val vehicle: String,
    val plate: String,
    val categories: List<String>,
    val fleetId: String?,
    val settings: JSONObject,
    var status: String = "OFF",
    var position: LatLon? = null,
    var radiusMeters: Int = 0,
    var queueCategories: JSONObject = JSONObject().put("cokoli", true),
    var inZoneSinceMs: Long = 0,
)

data class Customer(
    val id: String,
    val name: String,
    var rating: Double?,
    var orders: Int,
    var completed: Int,
    var noShow: Int,
)

data class Address(val name: String, val location: String, val lat: Double, val lon: Double) {
    val label get() = "$name, $location"
}

data class Zone(val name: String, val polygon: List<LatLon>)

data class Place(val label: String, val pos: LatLon)

data class Heartbeat(val driverId: String, val status: String, val lat: Double, val lon: Double, val radiusMeters: Int, val atMs: Long)

data class ChatMessage(val id: String, val senderRole: String, val senderId: String, val text: String?, val imageDataUrl: String?, val createdAt: String)

data class RouteChangeProposal(val dropoff: Place, val stops: List<Place>, val priceCzk: Int, val createdAt: String)

data class Order(
    val id: String,
    val passengerId: String,
    var passengerName: String,
    val passengerType: String,
    val serviceCategory: String,
    val paymentPreference: String,
    var pickup: Place,
    var dropoff: Place,
    var stops: List<Place>,
    var priceCzk: Int,
    var routeCacheId: String,
    val requestedDriverId: String?,
    val createdAt: String = now(),
    var status: String = "SEARCHING",
    var offeredDriverId: String? = null,
    var offeredAtMs: Long = 0,
    var assignedDriverId: String? = null,
    var driverToPickupRouteCacheId: String? = null,
    var stopsReached: Int = 0,
    val declinedBy: MutableSet<String> = mutableSetOf(),
    val declineReasons: MutableList<Pair<String, String>> = mutableListOf(),
    var cancelReason: String? = null,
    var proposal: RouteChangeProposal? = null,
    var outcome: JSONObject? = null,
    var reviewSubmitted: Boolean = false,
    var driverPrefs: JSONObject? = null,
    val chat: MutableList<ChatMessage> = mutableListOf(),
) {
    val terminal get() = status == "COMPLETED" || status.startsWith("CANCELLED")
}

data class FriendRequest(
    val id: String,
    val requesterId: String,
    val requesterRole: String,
    val receiverId: String,
    val receiverRole: String,
    var status: String,
    val notes: MutableMap<String, String> = mutableMapOf(),
)

data class SessionDevice(val deviceId: String, val sessionStartedAt: String, var lastSeenAt: String, var lastSeenMs: Long)

data class SessionPending(val deviceId: String, val requestedAt: String, var challengerChoice: String? = null, var activeChoice: String? = null)

data class SessionLock(
    var activeDeviceId: String,
    var activeSince: String,
    val devices: MutableList<SessionDevice> = mutableListOf(),
    var pending: SessionPending? = null,
)

data class DirectRideToken(val payload: String, val driverId: String, val issuedAtMs: Long, val expiresAtMs: Long, val proof: String)

fun now(): String = Instant.now().toString()

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** Great-circle distance in metres. */
fun haversineMeters(a: LatLon, b: LatLon): Double {
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

fun pathMeters(points: List<LatLon>): Double = points.zipWithNext { a, b -> haversineMeters(a, b) }.sum()

/** Price rule of the stand-in: 40 CZK + 30 CZK per km of the straight-line route, rounded to whole CZK. */
fun priceForMeters(meters: Double): Int = (40 + 30 * meters / 1000.0).roundToInt()

fun inPolygon(p: LatLon, poly: List<LatLon>): Boolean {
    var inside = false
    var j = poly.size - 1
    for (i in poly.indices) {
        val a = poly[i]
        val b = poly[j]
        if ((a.lat > p.lat) != (b.lat > p.lat) && p.lon < (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon) inside = !inside
        j = i
    }
    return inside
}

/** Lowercase without diacritics, for substring search over the address table. */
fun foldForSearch(s: String): String = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").trim()

fun JSONObject.latLon(): LatLon? {
    if (!has("lat") || !has("lon") || isNull("lat") || isNull("lon")) return null
    val lat = optDouble("lat")
    val lon = optDouble("lon")
    return if (lat.isFinite() && lon.isFinite()) LatLon(lat, lon) else null
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/** Everything read from the seed file; the live state starts as a copy of it. */
class Seed(json: JSONObject) {
    val accounts = json.optJSONArray("accounts")!!.objects().map { a ->
        val r = a.optJSONObject("roles") ?: JSONObject()
        Account(a.getString("email"), a.getString("password"), a.getString("name"), r.keys().asSequence().associateWith { r.getString(it) })
    }
    val drivers = json.optJSONArray("drivers")!!.objects().map { d ->
        Driver(
            id = d.getString("id"), name = d.getString("name"), refCode = d.optString("refCode"),
            licenseCode = d.optString("licenseCode"), vehicle = d.optString("vehicle"), plate = d.optString("plate"),
            categories = d.optJSONArray("categories")?.strings().orEmpty(), fleetId = if (d.isNull("fleetId")) null else d.getString("fleetId"),
            settings = d.optJSONObject("settings") ?: JSONObject(), status = d.optString("status", "OFF"),
            position = d.optJSONObject("position")?.latLon(), radiusMeters = d.optInt("radiusMeters", 0),
        )
    }
    val customers = json.optJSONArray("customers")!!.objects().map { c ->
        Customer(c.getString("id"), c.getString("name"), if (c.has("rating")) c.optDouble("rating") else null, c.optInt("orders"), c.optInt("completed"), c.optInt("noShow"))
    }
    val fleets: Map<String, JSONObject> = json.optJSONArray("fleets")!!.objects().associateBy { it.getString("id") }
    val addresses = json.optJSONArray("addresses")!!.objects().map { Address(it.getString("name"), it.getString("location"), it.getDouble("lat"), it.getDouble("lon")) }
    val zones = json.optJSONArray("zones")!!.objects().map { z ->
        Zone(z.getString("name"), z.getJSONArray("polygon").let { p -> (0 until p.length()).map { LatLon(p.getJSONArray(it).getDouble(0), p.getJSONArray(it).getDouble(1)) } })
    }
    val friendRequests = json.optJSONArray("friendRequests")!!.objects().map { f ->
        FriendRequest(f.getString("id"), f.getString("requesterId"), f.getString("requesterRole"), f.getString("receiverId"), f.getString("receiverRole"), f.getString("status"))
            .also { fr -> f.optJSONObject("notes")?.let { n -> n.keys().forEach { k -> fr.notes[k] = n.getString(k) } } }
    }
    val favorites: Map<String, List<String>> = json.optJSONObject("favorites")!!.let { f -> f.keys().asSequence().associateWith { f.getJSONArray(it).strings() } }
    val invoices = json.optJSONArray("invoices")!!.objects()
    val shifts = json.optJSONArray("shifts")!!.objects()
    val reviews = json.optJSONArray("reviews")!!.objects()
    /** Plain stand-ins for the passenger's ad-like feed of places. */
    val nearbyCards = json.optJSONArray("nearbyCards")?.objects().orEmpty()

    companion object {
        fun load(path: String) = Seed(JSONObject(File(path).readText(Charsets.UTF_8)))
    }
}
