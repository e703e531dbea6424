/*
 * Fetches the driver's queue status from the server and parses the JSON reply into
 * DriverQueueStatusApi, turning missing fields into nulls, zeros or an empty polygon.
 */
package cz.valbetia.app

import org.json.JSONArray
import java.net.URLEncoder

data class DriverQueueStatusApi(
    val zoneName: String?,
    val zonePolygon: List<Pair<Double, Double>>,
    val queueAhead: Int,
    val queueTotal: Int,
    val zoneDriverTotal: Int,
    val queuePosition: Int?,
)

/** The driver's zone and place in its queue (GET /api/t-drivers/queue-status); outside a zone the name is null. */
internal suspend fun fetchDriverQueueStatus(driverId: String): DriverQueueStatusApi {
    val response = httpRequest(
        path = "/api/t-drivers/queue-status?driverId=${URLEncoder.encode(driverId, "UTF-8")}",
        method = "GET",
    )
    /**
     * A missing or non-array zonePolygon gives an empty list instead of an error.
     */
    val polygon = response.optJSONArray("zonePolygon") ?: JSONArray()
    /**
     * zoneName and queuePosition become null when missing or JSON null, and a blank name is also
     * null; the counts default to 0.
     */
    return DriverQueueStatusApi(
        zoneName = if (response.isNull("zoneName")) null else response.optString("zoneName").ifBlank { null },
        zonePolygon = buildList {
            for (i in 0 until polygon.length()) {
                // Entries that are not JSON objects are skipped; a point without lat or lon gets
                // NaN from optDouble.
                val point = polygon.optJSONObject(i) ?: continue
                add(point.optDouble("lat") to point.optDouble("lon"))
            }
        },
        queueAhead = response.optInt("queueAhead", 0),
        queueTotal = response.optInt("queueTotal", 0),
        zoneDriverTotal = response.optInt("zoneDriverTotal", 0),
        queuePosition = if (response.isNull("queuePosition")) null else response.optInt("queuePosition"),
    )
}
