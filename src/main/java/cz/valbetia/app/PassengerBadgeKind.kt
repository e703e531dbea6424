/*
 * Fixed set of six badge kinds that a PassengerBadge carries as its kind.
 */
package cz.valbetia.app

enum class PassengerBadgeKind {
    FRIENDS,
    GOOD_KNOWN,
    PROBLEMATIC,
    UNRELIABLE,
    GOOD,
    NEW
}
