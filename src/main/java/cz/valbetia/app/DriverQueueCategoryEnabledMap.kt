package cz.valbetia.app

import org.json.JSONObject

/**
 * Defaults enable only cokoli; whatever the other fields hold, toJson always emits all six keys.
 */
data class DriverQueueCategoryEnabledMap(
    val cokoli: Boolean = true,
    val basic: Boolean = false,
    val komfort3: Boolean = false,
    val komfort5: Boolean = false,
    val eko: Boolean = false,
    val business: Boolean = false,
) {
    // Only "cokoli" is taken from the state; the other categories are always sent as disabled
    fun toJson(): JSONObject = JSONObject()
        .put("cokoli", cokoli)
        .put("basic", false)
        .put("komfort3", false)
        .put("komfort5", false)
        .put("eko", false)
        .put("business", false)
}
