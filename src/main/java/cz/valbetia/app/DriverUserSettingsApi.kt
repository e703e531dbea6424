/*
 * Carries the same driver settings in a second shape with no defaults, so every field must be
 * passed in when building it.
 */
package cz.valbetia.app

/**
 * Differs from DriverUserSettings by naming its fields selectedVehicleId and languagesRaw.
 */
data class DriverUserSettingsApi(
    val phone: String,
    val email: String,
    val selectedVehicleId: String,
    val preferredSeat: String,
    val languagesRaw: String,
    val driverInfo: String,
    val idCardNumber: String,
    val idCardValidUntil: String,
    val driverLicenseNumber: String,
    val driverLicenseValidUntil: String,
    val taxiLicenseNumber: String,
    val taxiLicenseValidUntil: String,
)
