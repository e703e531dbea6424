package cz.valbetia.app

/**
 * Payment mode sent with the ride outcome. A card order stays "card_gateway"; otherwise the driver's
 * cash or QR choice (the preference's own method when none was chosen), "_before" when the payment was
 * taken at pickup and "_after" when it is taken at the finish.
 */
internal fun paymentOutcomeMode(
    paymentPreference: String?,
    selectedCashOrQrMethod: String,
    paymentCollectedAtPickup: Boolean,
): String {
    val preference = paymentPreference?.trim()?.lowercase().orEmpty()
    if (preference == "card_gateway") return preference
    val method = selectedCashOrQrMethod.trim().lowercase()
        .ifBlank { preference.substringBefore('_').ifBlank { "cash" } }
    return if (paymentCollectedAtPickup) "${method}_before" else "${method}_after"
}
