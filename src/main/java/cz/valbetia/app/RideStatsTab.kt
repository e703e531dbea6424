/*
 * Six ride statistics tabs: a ride list, four earnings periods and approved reviews.
 */
package cz.valbetia.app

enum class RideStatsTab {
    RIDES_LIST,
    SHIFT_EARNINGS,
    DAILY_EARNINGS,
    WEEKLY_EARNINGS,
    MONTHLY_EARNINGS,
    APPROVED_REVIEWS
}
