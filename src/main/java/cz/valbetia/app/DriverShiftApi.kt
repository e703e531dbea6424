/*
 * Holds one shift record, with times kept as strings and an integer CZK amount.
 */
package cz.valbetia.app

data class DriverShiftApi(
    val id: String,
    val startedAt: String,
    val endedAt: String,
    val amountCzk: Int,
    val stars: Int,
)
