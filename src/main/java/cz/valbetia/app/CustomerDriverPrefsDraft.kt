/*
 * Immutable preference values with defaults for every field; edited drafts come from data-class
 * copy() rather than mutation.
 */
package cz.valbetia.app

internal data class CustomerDriverPrefsDraft(
    val language: String = "cs",
    val languageLevel: String = "pokrocily",
    val seat: String = "rear",
    val minAverageRating: Float = 4.0f,
    val vehicleCategoryLocked: String = "Zamčeno",
)
