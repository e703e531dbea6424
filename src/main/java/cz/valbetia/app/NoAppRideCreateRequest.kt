package cz.valbetia.app

/**
 * Request of the no-app quote and ride creation; full_name and expected_price_czk matter only for
 * creation.
 */
data class NoAppRideCreateRequest(
    val driver_id: String,
    val current_lat: Double,
    val current_lon: Double,
    val destination_text: String,
    val full_name: String = "",
    val expected_price_czk: Double? = null,
)
