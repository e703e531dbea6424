/*
 * Immutable value of an id, title and subtitle, compared by value.
 */
package cz.valbetia.app

data class AchievementShareItem(
    val id: String,
    val title: String,
    val subtitle: String,
)
