/*
 * An immutable track record shared by search results, the play queue and favorites. toJson and
 * fromJson round-trip it through the service's key names. cover resolves server-relative artwork
 * each time it is read, using the current Prefs.serverUrl.
 */
package com.selroza.player.data

import org.json.JSONObject

/** 播放队列、搜索结果和收藏里的统一曲目条目。 */
data class Track(
    val type: String,
    val id: String,
    val title: String,
    val artist: String = "",
    val album: String = "",
    val coverUrl: String = "",
    val durationSec: Int = 0,
    val sourceLabel: String = "",
    val source: String = "",
) {
    /** 同一类型下 id 唯一，拼上类型即全局唯一。 */
    val uid: String get() = "$type:$id"

    /** 可直接加载的封面地址。 */
    val cover: String get() = absoluteCover(coverUrl)

    /** Keys match fromJson and the music service's track objects. */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("id", id)
        .put("title", title)
        .put("artist", artist)
        .put("album", album)
        .put("cover", coverUrl)
        .put("duration", durationSec)
        .put("source_label", sourceLabel)
        .put("source", source)

    companion object {
        /** 曲目没带来源名时按 source 显示的名称。 */
        val SOURCE_LABELS = mapOf(
            "local" to "本地曲库",
            "cloud" to "云端曲库",
            "mv" to "MV",
        )

        /** 相对服务器的路径拼到 [Prefs.serverUrl] 上；绝对地址和空串原样返回。 */
        fun absoluteCover(url: String): String {
            val trimmed = url.trim()
            // Blank input returns empty. Absolute http or https addresses pass through after
            // trimming.
            if (trimmed.isEmpty() || trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
            return Prefs.serverUrl + "/" + trimmed.trimStart('/')
        }

        // Missing keys fall back to empty text, the type to song and the duration to 0, so any
        // JSON object yields a Track.
        fun fromJson(o: JSONObject) = Track(
            type = o.optString("type", "song"),
            id = o.optString("id"),
            title = o.optString("title"),
            artist = o.optString("artist"),
            album = o.optString("album"),
            coverUrl = o.optString("cover"),
            durationSec = o.optInt("duration", 0),
            sourceLabel = o.optString("source_label"),
            source = o.optString("source"),
        )
    }
}
