package com.selroza.player.data

/** APP 版本信息 */
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
    val sha256: String?,
    val size: Long,
    val force: Boolean,
)
