/*
 * Holds display data for one nearby card: position is an optional coordinate pair, and styling
 * comes as strings and pixel sizes.
 */
package cz.valbetia.app

data class CustomerNearbyCard(
    val id: String,
    val title: String,
    val address: String,
    val position: Pair<Double, Double>?,
    val category: String,
    val moreInfo: String,
    val imageUrl: String?,
    val showName: Boolean,
    val showAddress: Boolean,
    val titleFontSizePx: Int,
    val subtitleFontSizePx: Int,
    val bgColor: String,
    val textColor: String,
    val ctaLabel: String
)
