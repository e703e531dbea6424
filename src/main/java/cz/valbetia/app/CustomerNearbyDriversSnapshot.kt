/*
 * Holds three plain integer counts of drivers: nearby, free and busy.
 */
package cz.valbetia.app

data class CustomerNearbyDriversSnapshot(
    val nearbyDriverCount: Int,
    val freeDriverCount: Int,
    val busyDriverCount: Int
)
