/*
 * Pairs a language name with a level; both have defaults, so a row can be built with no arguments.
 */
package cz.valbetia.app

data class DriverLanguageRow(
    val name: String = "",
    val level: String = "pokrocily"
)
