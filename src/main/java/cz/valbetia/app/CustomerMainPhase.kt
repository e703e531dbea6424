/*
 * Lists four customer phases; declaration order fixes each constant's ordinal and compareTo
 * result.
 */
package cz.valbetia.app

enum class CustomerMainPhase {
    ADDRESS,
    DIRECT_RIDE,
    ACTIVE_RIDE,
    PROFILE,
}
