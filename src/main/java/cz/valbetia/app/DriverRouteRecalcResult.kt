package cz.valbetia.app

/**
 * Route cache ids of a recalculated ride; either may be null when the server made no such route.
 */
data class DriverRouteRecalcResult(
    val routeCacheId: String?,
    val driverToPickupRouteCacheId: String?
)
