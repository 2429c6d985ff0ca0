/*
 * Persists an MV queue, index and playback position as one JSON string in Prefs.mvResume; save and
 * rememberQueue write it, load restores it with range checks, clear empties it.
 */
package com.selroza.player.data

import org.json.JSONArray
import org.json.JSONObject

object MvResume {
    private const val KEY = "mv_resume"
    data class State(
        val queue: List<MvItem>,
        val index: Int,
        val positionMs: Long,
        val durationMs: Long,
    )

    /**
     * Returns null on blank or unparsable text, a missing queue, or no entries with a non-blank
     * id; index is clamped into the queue and times are floored at zero.
     */
    fun load(): State? {
        val raw = Prefs.mvResume
        if (raw.isBlank()) return null
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val arr = o.optJSONArray("queue") ?: return null
        val queue = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(MvItem::fromJson) }
            .filter { it.id.isNotBlank() }
        if (queue.isEmpty()) return null
        return State(
            queue = queue,
            index = o.optInt("index", 0).coerceIn(0, queue.lastIndex),
            positionMs = o.optLong("positionMs", 0L).coerceAtLeast(0L),
            durationMs = o.optLong("durationMs", 0L).coerceAtLeast(0L),
        )
    }

    fun save(queue: List<MvItem>, index: Int, positionMs: Long, durationMs: Long) {
        if (queue.isEmpty()) return
        val item = queue.getOrNull(index) ?: return
        // Stores the first index equal to the item. At most 100 items are kept; an item past them
        // starts the stored window, so the index still points at it.
        val at = queue.indexOf(item)
        // E.g. at 30 stores items 0–99 with index 30; at 150 stores items 150–249 with index 0.
        val from = if (at < 100) 0 else at
        val o = JSONObject()
            .put("index", at - from)
            .put("positionMs", positionMs.coerceAtLeast(0L))
            .put("durationMs", durationMs.coerceAtLeast(0L))
            .put("queue", JSONArray().apply { queue.drop(from).take(100).forEach { put(it.toJson()) } })
        Prefs.mvResume = o.toString()
    }

    fun clear() {
        Prefs.mvResume = ""
    }

    /**
     * Saves position zero and the item's seconds as milliseconds; an out-of-range index saves
     * nothing.
     */
    fun rememberQueue(queue: List<MvItem>, index: Int) {
        val item = queue.getOrNull(index)
        save(queue, index, 0L, (item?.duration ?: 0) * 1000L)
    }
}
