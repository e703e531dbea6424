package cz.valbetia.app

import org.json.JSONObject

/**
 * This class is private to this file. priceCzk is an Int with no default.
 */
private data class PendingCustomerSubmission(
    val serviceCategory: String,
    val requestedDriverId: String? = null,
    val driverPrefs: JSONObject? = null,
    val priceCzk: Int
)
