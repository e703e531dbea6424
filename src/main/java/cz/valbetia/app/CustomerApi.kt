/*
 * Wraps the customer-side HTTP endpoints. Most functions build a URL-encoded query path or a JSON
 * body, pass it to httpRequest, check the response's "ok" flag and map the JSON into app model
 * objects. Lookups for availability, nearby drivers, the active order and route previews return
 * empty, zero or null results when "ok" is false. Favorites, rides, QR verification, ordering,
 * route decisions and reviews throw IllegalStateException instead, with the server's "error" text
 * or a fixed fallback message. Parsing is lenient: missing fields get defaults, blank optional
 * strings become null, and non-object array entries are skipped. Coordinates travel as Pair(lat,
 * lon). The functions hold no shared state.
 */
package cz.valbetia.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns one snapshot with both the service categories and the driver counts for a location, so
 * callers get everything from a single request.
 */
internal suspend fun fetchCustomerAvailability(lat: Double, lon: Double): CustomerAvailabilitySnapshot {
    val path = "/api/t-orders/categories-availability?lat=${URLEncoder.encode(lat.toString(), "UTF-8")}&lon=${URLEncoder.encode(lon.toString(), "UTF-8")}"
    val data = httpRequest("GET", path)
    // A failed response is not an error here: it yields no categories and all counts at zero.
    if (!data.optBoolean("ok", false)) return CustomerAvailabilitySnapshot(emptySet(), 0, 0, 0)
    // A missing "categories" array is treated the same as an empty one.
    val arr = data.optJSONArray("categories") ?: JSONArray()
    val categories = mutableSetOf<String>()
    for (i in 0 until arr.length()) {
        // Each entry is trimmed, and blank entries are dropped. Collecting into a set removes
        // duplicates, so ["taxi", " taxi ", ""] becomes {"taxi"}.
        val item = arr.optString(i).trim()
        if (item.isNotBlank()) categories.add(item)
    }
    // Each count defaults to 0 when absent and is clamped so a negative value from the server
    // becomes 0.
    return CustomerAvailabilitySnapshot(
        categories = categories,
        nearbyDriverCount = data.optInt("nearbyDriverCount", 0).coerceAtLeast(0),
        freeDriverCount = data.optInt("freeDriverCount", 0).coerceAtLeast(0),
        busyDriverCount = data.optInt("busyDriverCount", 0).coerceAtLeast(0)
    )
}

/**
 * A shortcut that discards the driver counts. It still makes the same full request.
 */
internal suspend fun fetchCustomerAvailableCategories(lat: Double, lon: Double): Set<String> {
    return fetchCustomerAvailability(lat, lon).categories
}

/**
 * Derives the counts on the client from the driver list rather than reading server totals. A
 * failed response gives three zeros.
 */
internal suspend fun fetchCustomerNearbyDrivers(lat: Double, lon: Double): CustomerNearbyDriversSnapshot {
    val path = "/api/t-drivers/nearby-map?lat=${URLEncoder.encode(lat.toString(), "UTF-8")}&lon=${URLEncoder.encode(lon.toString(), "UTF-8")}"
    val data = httpRequest("GET", path)
    if (!data.optBoolean("ok", false)) {
        return CustomerNearbyDriversSnapshot(0, 0, 0)
    }
    val arr = data.optJSONArray("drivers") ?: JSONArray()
    var free = 0
    var busy = 0
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped without being counted.
        val item = arr.optJSONObject(i) ?: continue
        val status = item.optString("status").trim().uppercase()
        // Status matching ignores case and surrounding spaces. Any status other than FREE or BUSY
        // is ignored, so nearby is free plus busy. Example: "free", " BUSY", "OFFLINE" gives free
        // 1, busy 1, nearby 2.
        if (status == "FREE") free += 1 else if (status == "BUSY") busy += 1
    }
    return CustomerNearbyDriversSnapshot(
        nearbyDriverCount = free + busy,
        freeDriverCount = free,
        busyDriverCount = busy
    )
}

internal suspend fun fetchCustomerFavoriteDrivers(passengerId: String): List<CustomerFavoriteDriverItem> {
    // The passenger id is trimmed before encoding, so surrounding spaces never reach the query.
    val encodedPassengerId = URLEncoder.encode(passengerId.trim(), "UTF-8")
    val path = "/api/c-favorite-drivers?passengerId=$encodedPassengerId"
    val data = httpRequest("GET", path)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se načíst oblíbené řidiče."))
    }
    val arr = data.optJSONArray("favorites") ?: JSONArray()
    val out = mutableListOf<CustomerFavoriteDriverItem>()
    for (i in 0 until arr.length()) {
        val row = arr.optJSONObject(i) ?: continue
        out.add(
            CustomerFavoriteDriverItem(
                driverId = row.optString("driverId"),
                name = row.optString("name").ifBlank { "Řidič" },
                firstName = row.optString("firstName").ifBlank {
                    // When firstName is blank, it falls back to the first whitespace-separated
                    // word of the raw name: "Jan  Novák" gives "Jan". A blank name splits to a
                    // single empty token, which falls through to the default label.
                    row.optString("name").trim().split(Regex("\\s+")).firstOrNull().orEmpty().ifBlank { "Řidič" }
                },
                vehicle = row.optString("vehicle").ifBlank { "Nezadáno" },
                approved = row.optBoolean("approved", false),
                online = row.optBoolean("online", false),
                statusLabel = row.optString("statusLabel").ifBlank {
                    // Without a server label, the status text is derived from the online flag.
                    if (row.optBoolean("online", false)) "online" else "offline"
                },
                photoDataUrl = row.optString("photoDataUrl").trim().takeIf { it.isNotBlank() }
            )
        )
    }
    return out
}

internal suspend fun removeCustomerFavoriteDriver(passengerId: String, driverId: String) {
    // Both ids are trimmed. The server result is checked only for "ok", and nothing is returned.
    val body = JSONObject()
        .put("action", "remove")
        .put("passengerId", passengerId.trim())
        .put("driverId", driverId.trim())
    val data = httpRequest("POST", "/api/c-favorite-drivers", body)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se odebrat oblíbeného řidiče."))
    }
}

internal suspend fun addCustomerFavoriteDriverByRefCode(passengerId: String, refCode: String) {
    // Keeps only digit characters, then at most the first six. "12-34 5678" becomes "123456".
    // Fewer digits are sent as they are, and input with no digits sends an empty code.
    val normalizedRefCode = refCode.filter { it.isDigit() }.take(6)
    val body = JSONObject()
        .put("action", "add_by_ref")
        .put("passengerId", passengerId.trim())
        .put("refCode", normalizedRefCode)
    val data = httpRequest("POST", "/api/c-favorite-drivers", body)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se přidat oblíbeného řidiče."))
    }
}

/**
 * Maps each ride row into a CustomerRideItem. Labels default to "-", price defaults to 0, and
 * blank driver, plate and invoice fields become null.
 */
internal suspend fun fetchCustomerRides(passengerId: String): List<CustomerRideItem> {
    val encodedPassengerId = URLEncoder.encode(passengerId.trim(), "UTF-8")
    val path = "/api/c-rides?passengerId=$encodedPassengerId"
    val data = httpRequest("GET", path)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se načíst jízdy."))
    }
    val arr = data.optJSONArray("rides") ?: JSONArray()
    val out = mutableListOf<CustomerRideItem>()
    for (i in 0 until arr.length()) {
        val row = arr.optJSONObject(i) ?: continue
        out.add(
            CustomerRideItem(
                orderId = row.optString("orderId"),
                pickupLabel = row.optString("pickupLabel").ifBlank { "-" },
                dropoffLabel = row.optString("dropoffLabel").ifBlank { "-" },
                rideDate = row.optString("rideDate"),
                issuedAt = row.optString("issuedAt"),
                finishedAt = row.optString("finishedAt"),
                priceCzk = row.optInt("priceCzk", 0),
                paymentLabel = row.optString("paymentLabel").ifBlank { "Nezadáno" },
                driverName = row.optString("driverName").trim().takeIf { it.isNotBlank() },
                vehiclePlate = row.optString("vehiclePlate").trim().takeIf { it.isNotBlank() },
                invoiceId = row.optString("invoiceId").trim().takeIf { it.isNotBlank() },
                invoiceNumber = row.optString("invoiceNumber").trim().takeIf { it.isNotBlank() }
            )
        )
    }
    return out
}

/**
 * The trimmed QR payload and passenger id are sent for server-side verification. The verified
 * driver data and proof come back from the response.
 */
internal suspend fun verifyDirectRideQr(payload: String, passengerId: String): CustomerDirectRideVerification {
    val body = JSONObject()
        .put("action", "verify")
        .put("payload", payload.trim())
        .put("passengerId", passengerId.trim())
    val data = httpRequest("POST", "/api/t-direct-ride", body)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se ověřit direct QR."))
    }
    // issuedAtMs is 0 when absent. expiresAt is passed on as the raw string, without parsing.
    return CustomerDirectRideVerification(
        driverId = data.optString("driverId"),
        driverName = data.optString("driverName").ifBlank { "Řidič" },
        refCode = data.optString("refCode"),
        issuedAtMs = data.optLong("issuedAtMs", 0L),
        proof = data.optString("proof"),
        expiresAtIso = data.optString("expiresAt")
    )
}

internal suspend fun createCustomerOrder(
    passengerId: String,
    passengerName: String?,
    rows: List<CustomerAddressDraftRow>,
    serviceCategory: String,
    paymentPreference: String,
    priceCzk: Int?,
    requestedDriverId: String? = null,
    driverPrefs: JSONObject? = null
): CustomerOrderCreateResult {
    // The first row is the pickup and the last is the dropoff. An empty list throws here. With a
    // single row, pickup and dropoff are the same point. A row without a position also throws.
    val pickup = rows.firstOrNull()?.position ?: throw IllegalStateException("Chybí místo vyzvednutí.")
    val dropoff = rows.lastOrNull()?.position ?: throw IllegalStateException("Chybí cílová destinace.")
    // Intermediate rows become stops only when they have both a label and a position.
    val stops = rows.drop(1).dropLast(1).mapNotNull { row ->
        if (row.text.isBlank() || row.position == null) return@mapNotNull null
        row
    }
    // passengerId is sent both as the passenger and as the device id. A blank or null name is sent
    // as JSON null rather than an empty string.
    val body = JSONObject()
        .put("passengerId", passengerId.trim())
        .put("deviceId", passengerId.trim())
        .put("passengerName", passengerName?.trim().orEmpty().ifBlank { JSONObject.NULL })
        .put("passengerType", "new")
        .put("passengerPosition", JSONObject().put("lat", pickup.first).put("lon", pickup.second))
        .put("serviceCategory", serviceCategory)
        .put("paymentPreference", paymentPreference)
        .put(
            "pickup",
            JSONObject()
                .put("label", rows.first().text)
                .put("position", JSONObject().put("lat", pickup.first).put("lon", pickup.second))
        )
        .put(
            "dropoff",
            JSONObject()
                .put("label", rows.last().text)
                .put("position", JSONObject().put("lat", dropoff.first).put("lon", dropoff.second))
        )
        .put("allowWait", true)
        .put(
            "stops",
            JSONArray().apply {
                // The stop filter above drops rows without a position, so the non-null assertion
                // below relies on that filter running first.
                stops.forEach { row ->
                    put(
                        JSONObject()
                            .put("label", row.text)
                            .put("position", JSONObject().put("lat", row.position!!.first).put("lon", row.position.second))
                    )
                }
            }
        )
    // Optional fields are added only when given, so the server sees them as absent rather than
    // null.
    if (requestedDriverId != null) {
        body.put("requestedDriverId", requestedDriverId.trim())
    }
    if (priceCzk != null) {
        body.put("priceCzk", priceCzk)
    }
    if (driverPrefs != null) {
        body.put("driverPrefs", driverPrefs)
    }
    val data = httpRequest("POST", "/api/t-orders", body)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se odeslat objednávku."))
    }
    // Prefers the server's price when present and non-null. Otherwise it echoes the price that was
    // requested, which may itself be null.
    return CustomerOrderCreateResult(
        orderId = data.optString("orderId"),
        routeCacheId = data.optString("routeCacheId").takeIf { it.isNotBlank() },
        priceCzk = if (data.has("priceCzk") && !data.isNull("priceCzk")) data.optInt("priceCzk") else priceCzk
    )
}

internal suspend fun fetchCustomerActiveOrder(passengerId: String): CustomerActiveOrderApi? {
    val encodedPassengerId = URLEncoder.encode(passengerId.trim(), "UTF-8")
    // includeTerminal=1 is part of the query, and the passenger id is trimmed and encoded.
    val path = "/api/t-orders?passengerId=$encodedPassengerId&includeTerminal=1"
    val data = httpRequest("GET", path)
    // A failed response, a missing order, or an order lacking an id or status all give null, never
    // an exception.
    if (!data.optBoolean("ok", false)) return null
    val order = data.optJSONObject("order") ?: return null
    val orderId = order.optString("id").trim()
    val status = order.optString("status").trim()
    if (orderId.isBlank() || status.isBlank()) return null
    val proposalJson = data.optJSONObject("routeChangeProposal")
    val proposal: PendingRouteChangeProposal? = proposalJson?.let { item ->
        val dropoff = item.optJSONObject("dropoff")
        val label = dropoff?.optString("label")?.trim().orEmpty()
        // Resolves the dropoff position only when a non-null position object exists with non-null
        // lat and lon. Otherwise the position is null.
        val position = dropoff
            ?.takeIf { it.has("position") && !it.isNull("position") }
            ?.optJSONObject("position")
            ?.takeIf { it.has("lat") && it.has("lon") && !it.isNull("lat") && !it.isNull("lon") }
            ?.let { it.optDouble("lat") to it.optDouble("lon") }
        // The whole proposal is discarded when its dropoff label is blank or its position could
        // not be resolved.
        if (label.isBlank() || position == null) {
            null
        } else {
            // Each stop's lat and lon become null individually when the position object is missing
            // or that field is null or absent. Non-object entries are skipped.
            val stops = item.optJSONArray("stops")?.let { stopsJson ->
                buildList {
                    for (i in 0 until stopsJson.length()) {
                        val row = stopsJson.optJSONObject(i) ?: continue
                        add(
                            RouteEditDraftStop(
                                label = row.optString("label").trim(),
                                lat = row.optJSONObject("position")?.takeIf { !it.isNull("lat") }?.optDouble("lat"),
                                lon = row.optJSONObject("position")?.takeIf { !it.isNull("lon") }?.optDouble("lon")
                            )
                        )
                    }
                }
            }.orEmpty()
            // Stops with a blank label are dropped here, after parsing. A missing or null proposed
            // price becomes null.
            PendingRouteChangeProposal(
                dropoffLabel = label,
                dropoffLat = position.first,
                dropoffLon = position.second,
                stops = stops.filter { stop -> stop.label.isNotBlank() },
                proposedPriceCzk = item.takeIf { it.has("proposedPriceCzk") && !it.isNull("proposedPriceCzk") }?.optInt("proposedPriceCzk"),
                createdAt = item.optString("createdAt").trim().takeIf { it.isNotBlank() }
            )
        }
    }
    // Review status and completed-driver fields come from the top-level response. The active
    // driver id comes from the order's "assignedDriverId".
    return CustomerActiveOrderApi(
        orderId = orderId,
        status = status,
        passengerDriverReviewSubmitted = data.optBoolean("passengerDriverReviewSubmitted", false),
        completedDriverName = data.optString("completedDriverName").trim().takeIf { it.isNotBlank() },
        completedDriverId = data.optString("completedDriverId").trim().takeIf { it.isNotBlank() },
        activeDriverId = order.optString("assignedDriverId").trim().takeIf { it.isNotBlank() },
        routeChangeProposal = proposal
    )
}

internal suspend fun submitPassengerRouteChangeDecision(
    orderId: String,
    passengerId: String,
    accept: Boolean
): Pair<String?, Int?> {
    // The boolean becomes "accept" or "reject" for the server.
    val body = JSONObject()
        .put("action", "passenger_route_change_decision")
        .put("orderId", orderId.trim())
        .put("passengerId", passengerId.trim())
        .put("decision", if (accept) "accept" else "reject")
    val data = httpRequest("POST", "/api/t-orders", body)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se potvrdit změnu trasy."))
    }
    // Returns the new route cache id and price after the decision. Each is null when absent, or
    // blank in the case of the id.
    val routeCacheId = data.optString("routeCacheId").trim().takeIf { it.isNotBlank() }
    val priceCzk = if (data.has("priceCzk") && !data.isNull("priceCzk")) data.optInt("priceCzk") else null
    return routeCacheId to priceCzk
}

internal suspend fun fetchMultiPointRoutePreview(points: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    // Fewer than two points cannot form a route, so no request is made.
    if (points.size < 2) return emptyList()
    val body = JSONObject()
        .put(
            "points",
            JSONArray().apply {
                // Each point is sent as an object with lon and lat taken from Pair(lat, lon).
                points.forEach { point ->
                    put(JSONObject().put("lon", point.second).put("lat", point.first))
                }
            }
        )
        .put("mode", "car")
        .put("lang", "cs")
    val data = httpRequest("POST", "/api/mapy/route", body)
    // A failed response gives an empty route. A null extraction result also ends as an empty list
    // through orEmpty.
    if (!data.optBoolean("ok", false)) return emptyList()
    // The route comes back as lon/lat pairs; flip them to lat/lon.
    return extractRouteLonLatPairs(data.opt("response"))?.map { pair -> pair.second to pair.first }.orEmpty()
}

internal suspend fun submitCustomerDriverReview(
    orderId: String,
    passengerId: String,
    driverRating: Int,
    note: String?,
    addFavorite: Boolean
) {
    // The rating is clamped to 1..5, so 0 is sent as 1 and 7 as 5. A null note is sent as an empty
    // string.
    val body = JSONObject()
        .put("action", "passenger_driver_review")
        .put("orderId", orderId.trim())
        .put("passengerId", passengerId.trim())
        .put("driverRating", driverRating.coerceIn(1, 5))
        .put("note", note?.trim().orEmpty())
        .put("addFavorite", addFavorite)
    val data = httpRequest("POST", "/api/t-orders", body)
    if (!data.optBoolean("ok", false)) {
        throw IllegalStateException(data.optString("error", "Nepodařilo se odeslat hodnocení."))
    }
}

internal suspend fun trackCustomerAnalyticsEvent(
    action: String,
    passengerId: String? = null,
    orderId: String? = null,
    serviceCategory: String? = null,
    paymentPreference: String? = null,
    meta: JSONObject? = null
) {
    // Best effort: any failure is swallowed.
    runCatching {
        // These four fields are sent on every event regardless of the arguments.
        val body = JSONObject()
            .put("scope", "customer_order")
            .put("action", action)
            .put("platform", "aa")
            .put("actorRole", "customer")
        // Each optional field is included only when non-blank, and it is trimmed. meta is attached
        // as given.
        if (!passengerId.isNullOrBlank()) body.put("actorId", passengerId.trim())
        if (!orderId.isNullOrBlank()) body.put("orderId", orderId.trim())
        if (!serviceCategory.isNullOrBlank()) body.put("serviceCategory", serviceCategory.trim())
        if (!paymentPreference.isNullOrBlank()) body.put("paymentPreference", paymentPreference.trim())
        if (meta != null) body.put("meta", meta)
        // The response is not inspected, so a non-ok reply goes unnoticed.
        httpRequest("POST", "/api/analytics", body)
    }
}
