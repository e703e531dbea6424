/*
 * Immutable version fields, where message is the only nullable one.
 */
package cz.valbetia.app

data class AndroidVersionApi(
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersionCode: Long,
    val downloadUrl: String,
    val apkUrl: String,
    val message: String?,
)
