/*
 * Immutable snapshot of offered category names with nearby, free and busy driver counts.
 */
package cz.valbetia.app

data class CustomerAvailabilitySnapshot(
    val categories: Set<String>,
    val nearbyDriverCount: Int,
    val freeDriverCount: Int,
    val busyDriverCount: Int
)
