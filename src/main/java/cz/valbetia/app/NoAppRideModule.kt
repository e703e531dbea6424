package cz.valbetia.app

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray

// Suspend helpers that call the map API for geocoding, address suggestions and reverse geocoding,
// and parse the replies.

fun interface Unused

/**
 * Only the first match is used, so limit=1 is requested; any failed or incomplete reply gives
 * null.
 */
suspend fun fetchGeocodeFirst(query: String): Pair<String, Pair<Double, Double>>? {
    val q = query.trim()
    val encoded = URLEncoder.encode(q, "UTF-8")
    val path = "/api/mapy/geocode?query=$encoded&limit=1&lang=cs"
    val resp = httpRequest("GET", path)
    if (!resp.optBoolean("ok", false)) return null
    val env = resp.optJSONObject("response") ?: return null
    val items = env.optJSONArray("items") ?: return null
    val item = items.optJSONObject(0) ?: return null
    val name = item.optString("name").trim()
    val label = item.optString("label").trim()
    val location = item.optString("location").trim()
    val position = item.optJSONObject("position")
    val lon = position?.optDouble("lon", Double.NaN) ?: Double.NaN
    val lat = position?.optDouble("lat", Double.NaN) ?: Double.NaN
    // Missing or non-finite coordinates reject the whole result, whatever the name fields hold.
    if (!lon.isFinite() || !lat.isFinite()) return null
    val displayName = when {
        label.isNotBlank() -> label
        name.isNotBlank() && location.isNotBlank() -> "$name, $location"
        name.isNotBlank() -> name
        location.isNotBlank() -> location
        else -> query.trim()
    }
    // Returned as (lat, lon), although the reply gives lon before lat.
    return Pair(displayName, Pair(lat, lon))
}

@Throws(UnsupportedEncodingException::class)
suspend fun fetchAddressSuggestions(
    query: String,
    preferLat: Double? = null,
    preferLon: Double? = null,
): List<AddressSuggestionApi> {
    val q = query.trim()
    // Queries shorter than three characters after trimming return an empty list without sending a
    // request.
    if (q.length < 3) return emptyList()
    val encoded = URLEncoder.encode(q, "UTF-8")
    val params = mutableListOf(
        "query=$encoded",
        "limit=6",
        "type=${URLEncoder.encode("regional.address,regional.street,regional.municipality_part", "UTF-8")}",
        "locality=cz",
        "lang=cs"
    )
    if (preferLat != null && preferLon != null && preferLat.isFinite() && preferLon.isFinite()) {
        // The service takes the point as "lon,lat", the reverse of the Pair(lat, lon) order
        // returned to callers.
        val preferNear = URLEncoder.encode("$preferLon,$preferLat", "UTF-8")
        params.add("preferNear=$preferNear")
        params.add("preferNearPrecision=50000")
    }
    val path = "/api/mapy/suggest?" + params.joinToString("&")
    val resp = httpRequest("GET", path)
    if (!resp.optBoolean("ok", false)) return emptyList()
    val env = resp.optJSONObject("response") ?: return emptyList()
    val items: JSONArray = env.optJSONArray("items") ?: return emptyList()
    val seen = linkedSetOf<String>()
    val out = mutableListOf<AddressSuggestionApi>()
    for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: continue
        val name = item.optString("name").trim()
        val label = item.optString("label").trim()
        val location = item.optString("location").trim()
        val position = item.optJSONObject("position")
        val lon = position?.optDouble("lon", Double.NaN) ?: Double.NaN
        val lat = position?.optDouble("lat", Double.NaN) ?: Double.NaN
        // Here "name, location" is preferred over label, the reverse of fetchGeocodeFirst; an item
        // with none of the three is skipped.
        val display = when {
            name.isNotBlank() && location.isNotBlank() -> "$name, $location"
            label.isNotBlank() -> label
            name.isNotBlank() -> name
            location.isNotBlank() -> location
            else -> continue
        }
        // Case-insensitive de-duplication of the displayed labels
        val norm = display.lowercase()
        // The first item with a given lowercased display text is kept; later ones are dropped even
        // if their coordinates differ.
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
 * Returns null when the reply fails or no field yields usable text.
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
    return when {
        name.isNotBlank() && location.isNotBlank() -> "$name, $location"
        // A placeholder label such as "address" is passed over in favour of name or location.
        label.isNotBlank() && !label.isGenericAddressLabel() -> label
        name.isNotBlank() -> name
        location.isNotBlank() -> location
        else -> null
    }
}

private fun String.isGenericAddressLabel(): Boolean {
    val v = trim().lowercase(Locale.getDefault())
    return v == "adresa" || v == "address" || v == "unknown"
}
