package cz.valbetia.app

/**
 * Only zoneName and queuePosition are nullable; zonePolygon may still be empty.
 */
data class DriverQueueStatusApi(
    val zoneName: String?,
    val zonePolygon: List<Pair<Double, Double>>,
    val queueAhead: Int,
    val queueTotal: Int,
    val zoneDriverTotal: Int,
    val queuePosition: Int?,
)
