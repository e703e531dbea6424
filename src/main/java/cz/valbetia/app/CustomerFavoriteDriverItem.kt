/*
 * One favorite-driver entry; equality compares all eight fields, and photoDataUrl may be null when
 * no photo exists.
 */
package cz.valbetia.app

data class CustomerFavoriteDriverItem(
    val driverId: String,
    val name: String,
    val firstName: String,
    val vehicle: String,
    val approved: Boolean,
    val online: Boolean,
    val statusLabel: String,
    val photoDataUrl: String?,
)
