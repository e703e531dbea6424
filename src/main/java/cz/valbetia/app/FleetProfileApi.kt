/*
 * Carries a fleet profile: name, address, ico, dic and mode strings, an isOsvcLike flag, and
 * integer payout-day and default rental values.
 */
package cz.valbetia.app

data class FleetProfileApi(
    val name: String,
    val address: String,
    val ico: String,
    val dic: String,
    val vatMode: String,
    val storageMode: String,
    val isOsvcLike: Boolean,
    val weeklyPayoutDay: Int,
    val defaultRentalCzk: Int,
)
