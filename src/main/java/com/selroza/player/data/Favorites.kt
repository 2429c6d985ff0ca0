package com.selroza.player.data

import org.json.JSONArray

/** 收藏的曲目，存在本机 [Prefs] 里，重启后仍在。 */
object Favorites {
    /** The stored text and the list parsed from it, so each row's star doesn't parse it again. */
    private var parsed: Pair<String, List<Track>> = "" to emptyList()

    /** Newest first. Unparseable data reads as no favourites. */
    fun all(): List<Track> {
        val raw = Prefs.favorites
        if (raw != parsed.first) {
            val arr = runCatching { JSONArray(raw) }.getOrNull()
            val tracks = arr?.let { (0 until it.length()).mapNotNull { i -> it.optJSONObject(i)?.let(Track::fromJson) } }
            parsed = raw to tracks.orEmpty()
        }
        return parsed.second
    }

    fun isFavorite(track: Track): Boolean = all().any { it.uid == track.uid }

    /** 收藏或取消收藏；返回操作后是否已收藏。 */
    fun toggle(track: Track): Boolean {
        val current = all()
        val added = current.none { it.uid == track.uid }
        val next = if (added) listOf(track) + current else current.filter { it.uid != track.uid }
        Prefs.favorites = JSONArray().apply { next.forEach { put(it.toJson()) } }.toString()
        return added
    }
}
