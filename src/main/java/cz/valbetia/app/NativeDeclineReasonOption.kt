/*
 * Holds one decline reason label; the note and disabled flag may be omitted.
 */
package cz.valbetia.app

data class NativeDeclineReasonOption(
    val label: String,
    val note: String = "",
    val disabled: Boolean = false,
)
