/*
 * Asks reverse geocoding for a label for the pickup coordinates, which may be null.
 */
package cz.valbetia.app

internal suspend fun resolvePickupLabel(currentLat: Double, currentLon: Double): String? {
    return fetchReverseGeocodeLabel(currentLat, currentLon)
}
