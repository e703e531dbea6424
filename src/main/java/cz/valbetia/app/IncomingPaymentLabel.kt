package cz.valbetia.app

/** Short label of the passenger's payment preference (the CustomerPaymentMode api values). */
internal fun incomingPaymentLabel(paymentPreference: String?): String = when (paymentPreference?.trim()?.lowercase()) {
    "card_gateway" -> "Kartou"
    "cash_before" -> "Hotovost"
    "qr_before" -> "QR"
    else -> "Platba nezadaná"
}
