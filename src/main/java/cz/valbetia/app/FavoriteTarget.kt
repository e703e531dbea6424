package cz.valbetia.app

/**
 * Visible only inside this file; equality compares both mode and driverId.
 */
private data class FavoriteTarget(val mode: String, val driverId: String? = null)
