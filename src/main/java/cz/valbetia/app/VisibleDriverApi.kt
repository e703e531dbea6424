package cz.valbetia.app

/** Another driver shown on the driver's map. */
data class VisibleDriverApi(
    val id: String,
    val lat: Double,
    val lon: Double,
)
