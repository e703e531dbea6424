/*
 * Each language pairs a short code with its name written in that language.
 */
package cz.valbetia.app

enum class AppLanguage(
    val code: String,
    val nativeLabel: String,
) {
    CS("cs", "Čeština"),
    EN("en", "English"),
    RU("ru", "Русский"),
    UK("uk", "Українська")
}
