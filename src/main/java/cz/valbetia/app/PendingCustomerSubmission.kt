package cz.valbetia.app

import org.json.JSONObject

/**
 * priceCzk is an Int with no default.
 */
internal data class PendingCustomerSubmission(
    val serviceCategory: String,
    val requestedDriverId: String? = null,
    val driverPrefs: JSONObject? = null,
    val priceCzk: Int
)
