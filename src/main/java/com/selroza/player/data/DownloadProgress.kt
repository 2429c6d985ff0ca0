/*
 * Wraps download byte counts; e.g. 250 of 1000 gives percent 25.
 */
package com.selroza.player.data

/** 下载进度；total 未知时 percent 为 -1 */
data class DownloadProgress(val downloaded: Long, val total: Long, val attempt: Int) {
    val percent: Int
        get() = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else -1
}
