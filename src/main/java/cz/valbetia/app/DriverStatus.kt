/*
 * Defines three driver states, each paired with a fixed label string.
 */
package cz.valbetia.app

enum class DriverStatus(val label: String) {
    OFFLINE("Vypnuto"),
    AVAILABLE("Volný"),
    BUSY("Busy"),
}
