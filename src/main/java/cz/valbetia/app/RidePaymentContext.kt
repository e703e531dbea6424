/*
 * Two values that tell whether a ride payment belongs to its start or its finish.
 */
package cz.valbetia.app

enum class RidePaymentContext {
    START,
    FINISH
}
