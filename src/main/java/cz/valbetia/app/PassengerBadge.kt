/*
 * Pairs a badge kind with a title and a nullable note.
 */
package cz.valbetia.app

data class PassengerBadge(
    val kind: PassengerBadgeKind,
    val title: String,
    val note: String?
)
