/*
 * Describes one ride entry with its route labels, date strings, price in CZK and payment label.
 * The driver, plate and invoice fields may be null.
 */
package cz.valbetia.app

data class CustomerRideItem(
    val orderId: String,
    val pickupLabel: String,
    val dropoffLabel: String,
    val rideDate: String,
    val issuedAt: String,
    val finishedAt: String,
    val priceCzk: Int,
    val paymentLabel: String,
    val driverName: String?,
    val vehiclePlate: String?,
    val invoiceId: String?,
    val invoiceNumber: String?
)
