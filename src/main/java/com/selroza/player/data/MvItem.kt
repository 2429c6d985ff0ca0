/*
 * Describes one MV entry that converts into a queue Track and round-trips through JSON for saved
 * state.
 */
package com.selroza.player.data

import org.json.JSONObject

/**
 * MV 视频项，可转为 [Track] 加入播放队列，也可与 JSON 互转用于持久化。
 */
data class MvItem(
    val id: String,
    val title: String,
    val artist: String = "",
    val brand: String = "",
    val cover: String = "",
    val duration: Int = 0,              // 秒
) {
    /** 转为播放队列里的统一条目（type/source 均为 "mv"） */
    fun toTrack(): Track = Track(
        type = "mv", id = id, title = title, artist = artist,
        coverUrl = cover, durationSec = duration,
        sourceLabel = "MV", source = "mv",
    )

    /**
     * Writes cover unchanged, but fromJson passes it through Track.absoluteCover, so a reloaded
     * cover may differ from the saved one.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("artist", artist)
        .put("brand", brand)
        .put("cover", cover)
        .put("duration", duration)

    companion object {
        // Missing keys read as empty strings and zero duration, so an item without an id still
        // parses.
        fun fromJson(o: JSONObject) = MvItem(
            id       = o.optString("id"),
            title    = o.optString("title"),
            artist   = o.optString("artist"),
            brand    = o.optString("brand"),
            cover    = Track.absoluteCover(o.optString("cover")),
            duration = o.optInt("duration", 0),
        )
    }
}
