/*
 * Asks the API for place cards near a point and turns each JSON row into a CustomerNearbyCard.
 * Fields missing from a row get display defaults. Entries that are not objects are skipped. A
 * reply without ok true gives an empty list.
 */
package cz.valbetia.app

import java.net.URLEncoder
import org.json.JSONArray

/**
 * Cards of places near the point; a not-ok reply gives an empty list.
 */
internal suspend fun fetchCustomerNearbyCards(lat: Double, lon: Double): List<CustomerNearbyCard> {
    // Coordinates are sent as their decimal string form, URL-encoded; for example, 50.08 becomes
    // "50.08".
    val path = "/api/c-nearby-cards?lat=${URLEncoder.encode(lat.toString(), "UTF-8")}&lon=${URLEncoder.encode(lon.toString(), "UTF-8")}"
    val data = httpRequest("GET", path)
    if (!data.optBoolean("ok", false)) return emptyList()
    val arr = data.optJSONArray("cards") ?: JSONArray()
    val out = mutableListOf<CustomerNearbyCard>()
    for (i in 0 until arr.length()) {
        val row = arr.optJSONObject(i) ?: continue
        // The position is set only when both lat and lon are present and not null; otherwise it is
        // null.
        val position = row.optJSONObject("position")
            ?.takeIf { !it.isNull("lat") && !it.isNull("lon") }
            ?.let { it.optDouble("lat") to it.optDouble("lon") }
        // Missing fields get fallbacks: font sizes 16 and 13, dark background with white text,
        // both show flags true, imageUrl null when blank, and a blank ctaLabel becomes "Jet sem".
        out.add(
            CustomerNearbyCard(
                id = row.optString("id"),
                title = row.optString("title"),
                address = row.optString("address"),
                position = position,
                category = row.optString("category").trim(),
                moreInfo = row.optString("moreInfo"),
                imageUrl = row.optString("imageUrl").trim().takeIf { it.isNotBlank() },
                showName = row.optBoolean("showName", true),
                showAddress = row.optBoolean("showAddress", true),
                titleFontSizePx = row.optInt("titleFontSizePx", 16),
                subtitleFontSizePx = row.optInt("subtitleFontSizePx", 13),
                bgColor = row.optString("bgColor", "#1F2937"),
                textColor = row.optString("textColor", "#FFFFFF"),
                ctaLabel = row.optString("ctaLabel").ifBlank { "Jet sem" }
            )
        )
    }
    return out
}
