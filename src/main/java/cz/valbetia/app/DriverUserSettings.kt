/*
 * Holds a driver's profile settings as plain strings. Every field defaults to an empty string
 * except preferredSeat, which defaults to "rear".
 */
package cz.valbetia.app

/**
 * As a data class, copy() can change single fields and keep the rest. Validity dates are stored as
 * unparsed text.
 */
data class DriverUserSettings(
    val phone: String = "",
    val email: String = "",
    val preferredSeat: String = "rear",
    val driverInfo: String = "",
    val selectedVehicle: String = "",
    val idCardNumber: String = "",
    val idCardValidUntil: String = "",
    val driverLicenseNumber: String = "",
    val driverLicenseValidUntil: String = "",
    val taxiLicenseNumber: String = "",
    val taxiLicenseValidUntil: String = "",
    val languages: String = "",
)
