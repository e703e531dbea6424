package cz.valbetia.app

/**
 * Equality compares both mode and driverId.
 */
internal data class FavoriteTarget(val mode: String, val driverId: String? = null)
