/*
 * Renders Track rows with a cover, a title, a subtitle joined from artist, album and source, a
 * playing badge and a favorite star. The owner sets items, currentUid and showStar, and each
 * change rebinds every row. onBindViewHolder reads all three of these plus Favorites. Row taps and
 * star taps go to the constructor callbacks.
 */
package com.selroza.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.selroza.player.R
import com.selroza.player.data.Favorites
import com.selroza.player.data.Track
import com.selroza.player.databinding.ItemTrackBinding

/** 通用曲目行（封面 + 标题 + 来源/歌手） */
class TrackAdapter(
    private val onClick: (position: Int, track: Track) -> Unit,
    private val onStar: (track: Track) -> Unit,
) : RecyclerView.Adapter<TrackAdapter.VH>() {

    /**
     * Only the uid sequence is compared, so the same tracks in the same order redraw nothing even
     * if other fields changed. Any reorder, insert or removal redraws all rows.
     */
    var items: List<Track> = emptyList()
        set(value) {
            val oldKeys = field.map(Track::uid)
            val newKeys = value.map(Track::uid)
            field = value
            // 仅在曲目 uid 序列变化时整体刷新
            if (oldKeys != newKeys) {
                notifyDataSetChanged()
            }
        }

    /** 当前正在播放的曲目 uid；用于显示「播放中」徽标 */
    var currentUid: String? = null
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    /** 是否展示收藏按钮 */
    var showStar: Boolean = true
        set(value) { field = value; notifyDataSetChanged() }

    inner class VH(val binding: ItemTrackBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemTrackBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = items[position]
        holder.binding.title.text = t.title
        // Example: artist "A", a blank album and sourceLabel "X" give "A · X". With a blank
        // artist, trim strips the leading separator.
        holder.binding.subtitle.text = buildString {
            append(t.artist)
            if (t.album.isNotBlank()) append(" · ").append(t.album)
            if (t.sourceLabel.isNotBlank()) append(" · ").append(t.sourceLabel)
            else append(" · ").append(Track.SOURCE_LABELS[t.source] ?: "")
        }.trim(' ', '·')

        // A blank cover is passed as null, and placeholder and error share one drawable, so
        // missing and failed covers look alike.
        holder.binding.cover.load(t.cover.takeIf { it.isNotBlank() }) {
            placeholder(R.drawable.ic_music_placeholder)
            error(R.drawable.ic_music_placeholder)
        }

        // Badge and title color are set on every bind because holders are recycled.
        val isPlaying = t.uid == currentUid
        holder.binding.badge.visibility = if (isPlaying) View.VISIBLE else View.GONE
        holder.binding.title.setTextColor(
            ContextCompat.getColor(holder.binding.root.context,
                if (isPlaying) R.color.accent else R.color.black)
        )

        holder.binding.star.visibility = if (showStar) View.VISIBLE else View.GONE
        holder.binding.star.setImageResource(
            if (Favorites.isFavorite(t)) R.drawable.ic_star_filled else R.drawable.ic_star
        )
        holder.binding.star.imageTintList = ContextCompat.getColorStateList(
            holder.binding.root.context,
            if (Favorites.isFavorite(t)) R.color.accent else R.color.gray
        )

        // The position is read at tap time, so it reflects any later shifts in the list.
        holder.binding.root.setOnClickListener { onClick(holder.bindingAdapterPosition, t) }
        holder.binding.star.setOnClickListener { onStar(t) }
    }
}
