/*
 * A sealed outcome of an update check: either nothing newer, or the newer AppVersion.
 */
package com.selroza.player.data

/** 检查更新的结果：已是最新，或有新版本 [version]。 */
sealed class CheckResult {
    object UpToDate : CheckResult()
    data class Update(val version: AppVersion) : CheckResult()
}
