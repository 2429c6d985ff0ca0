package com.selroza.player.data

import org.json.JSONArray

/** 收藏的曲目，存在本机 [Prefs] 里，重启后仍在。 */
object Favorites {
    /** Newest first. Unparseable data reads as no favourites. */
    fun all(): List<Track> {
        val arr = runCatching { JSONArray(Prefs.favorites) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Track::fromJson) }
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
