package cz.valbetia.app

/**
 * Both multipliers default to 1.0, so 200 × 1.0 stays 200.
 */
internal data class QuickCategoryItem(
    val id: String,
    val title: String,
    val note: String,
    val priceMultiplier: Double = 1.0,
    val demandMultiplier: Double = 1.0
)
