/*
 * Runs the main screen. A launch without a login is sent to LoginActivity. Search and random
 * fetches fill the results list, and tracks play through one MediaPlayer at a time. All three
 * TrackAdapters share one click rule: tapping a row makes that adapter's items the queue and
 * starts at the tapped index. queue, index and paused hold the playback state. playCurrent
 * replaces the player and then refreshes the lists and the mini player. showNowPlaying pushes the
 * playing uid into every adapter, and a favorite toggle rewrites the stored favorites and redraws
 * all lists.
 */
package com.selroza.player.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.selroza.player.R
import com.selroza.player.data.ApiClient
import com.selroza.player.data.ApiException
import com.selroza.player.data.Favorites
import com.selroza.player.data.Prefs
import com.selroza.player.data.Track
import com.selroza.player.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

/**
 * 主界面（同时是 HOME 桌面）：搜索 / 随便听听、三个页签（搜索结果、播放队列、收藏）、迷你播放器。
 * 播放用系统 [MediaPlayer] 打开 [ApiClient.streamUrl]。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * The adapters are built during construction, before onCreate. Their callbacks touch activity
     * state only when a row is tapped.
     */
    private val results = trackAdapter()
    private val playlist = trackAdapter()
    private val favorites = trackAdapter()

    /** The play queue and the playing row in it; -1 while nothing has been picked. */
    private var queue: List<Track> = emptyList()
    private var index = -1
    /**
     * A new player is built for each track in playCurrent. It is released in onDestroy and in
     * logout.
     */
    private var player: MediaPlayer? = null
    /**
     * togglePlay flips this flag, and each new track resets it to false. The prepared listener
     * reads it, so a pause made during preparation still holds.
     */
    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 未登录（如开机或 HOME 直接进来）先去登录页。
        if (!Prefs.loggedIn) {
            // The activity finishes and returns before inflating, so binding is never set on this
            // path and none of the later setup runs.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.userLabel.text = Prefs.username

        val pages = binding.contentHost
        // Each RecyclerView gets its own LinearLayoutManager, because one manager can't serve two
        // lists.
        listOf(pages.resultsList to results, pages.playlistList to playlist, pages.favoritesList to favorites)
            .forEach { (list, adapter) ->
                list.layoutManager = LinearLayoutManager(this)
                list.adapter = adapter
            }

        binding.searchBtn.setOnClickListener { search() }
        binding.randomBtn.setOnClickListener { load { ApiClient.random() } }
        binding.tabSearch.setOnClickListener { showPage(PAGE_RESULTS) }
        binding.tabPlay.setOnClickListener { showPage(PAGE_PLAYLIST) }
        binding.tabFavorite.setOnClickListener { showPage(PAGE_FAVORITES) }
        binding.miniPlay.setOnClickListener { togglePlay() }
        binding.miniNext.setOnClickListener { next() }
        binding.settingsBtn.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.logoutBtn.setOnClickListener { logout() }

        // The initial state shows the empty texts for empty lists, selects the results page, and
        // gives the mini player its idle labels.
        showLists()
        showPage(PAGE_RESULTS)
        showNowPlaying()
    }

    override fun onResume() {
        super.onResume()
        UpdateFlow.flushPending(this)
    }

    override fun onDestroy() {
        // player is still null here when onCreate left early for the login screen.
        player?.release()
        player = null
        super.onDestroy()
    }

    /** Each list plays its own rows: the tapped list becomes the queue, from the tapped row. */
    private fun trackAdapter(): TrackAdapter {
        // A lateinit local lets the click lambda read the items of the adapter that owns it, even
        // though that adapter doesn't exist yet when the lambda is written.
        lateinit var adapter: TrackAdapter
        adapter = TrackAdapter(
            onClick = { position, _ -> play(adapter.items, position) },
            onStar = { track -> toggleFavorite(track) },
        )
        return adapter
    }

    private fun search() {
        val query = binding.searchInput.text?.toString()?.trim().orEmpty()
        // Input that is empty or only whitespace shows a hint and makes no request.
        if (query.isBlank()) { toast("请输入要搜索的歌名、歌手或专辑"); return }
        load { ApiClient.search(query) }
    }

    private fun load(fetch: suspend () -> List<Track>) {
        // The spinner shows here and is hidden in finally, whatever the outcome.
        binding.progress.isVisible = true
        lifecycleScope.launch {
            try {
                // Only ApiException is caught. When the fetch fails, the results keep their old
                // items.
                results.items = fetch()
                binding.contentHost.resultsEmpty.setText(R.string.empty_result)
                showLists()
                showPage(PAGE_RESULTS)
            } catch (e: ApiException) {
                toast(e.message)
            } finally {
                binding.progress.isVisible = false
            }
        }
    }

    private fun showPage(page: Int) {
        val pages = binding.contentHost
        // Each page is visible only when it matches page, and its tab is selected the same way. A
        // value other than the three ids hides all pages.
        pages.resultsView.isVisible = page == PAGE_RESULTS
        pages.playlistView.isVisible = page == PAGE_PLAYLIST
        pages.favoritesView.isVisible = page == PAGE_FAVORITES
        binding.tabSearch.isSelected = page == PAGE_RESULTS
        binding.tabPlay.isSelected = page == PAGE_PLAYLIST
        binding.tabFavorite.isSelected = page == PAGE_FAVORITES
    }

    /** Fills the queue and favourites pages and shows each page's empty text when its list is empty. */
    private fun showLists() {
        // The queue page always mirrors the current queue, even when that queue was taken from
        // another page.
        playlist.items = queue
        // Favorites.all is read again on each refresh, so toggles made from any list show up here.
        favorites.items = Favorites.all()
        val pages = binding.contentHost
        pages.resultsEmpty.isVisible = results.items.isEmpty()
        pages.playlistEmpty.isVisible = playlist.items.isEmpty()
        pages.favoritesEmpty.isVisible = favorites.items.isEmpty()
    }

    private fun toggleFavorite(track: Track) {
        Favorites.toggle(track)
        showLists()
        // 收藏状态变了但 uid 序列可能没变，每个列表都重画星标。
        listOf(results, playlist, favorites).forEach { it.notifyDataSetChanged() }
    }

    private fun play(tracks: List<Track>, position: Int) {
        // A position outside the list is ignored.
        if (position !in tracks.indices) return
        // The tapped list itself becomes the queue. For example, tapping row 2 of favorites queues
        // all favorites and plays the third one.
        queue = tracks
        index = position
        playCurrent()
    }

    private fun playCurrent() {
        // With no track at index (for example, -1 with an empty queue), the method returns without
        // touching the player.
        val track = queue.getOrNull(index) ?: return
        // The old player is released before a new one is built, so only one plays at a time.
        player?.release()
        player = MediaPlayer().apply {
            // Playback starts only if the user has not paused since this track began preparing.
            setOnPreparedListener { if (!paused) it.start() }
            // When a track finishes, next advances with wrap-around.
            setOnCompletionListener { next() }
            // Returning true tells MediaPlayer that the error is handled, so the completion
            // listener does not fire and the queue does not advance.
            setOnErrorListener { _, _, _ -> toast("无法播放：${track.title}"); true }
        }
        // A new track always starts unpaused, even when the previous one was paused.
        paused = false
        try {
            player?.setDataSource(ApiClient.streamUrl(track))
            player?.prepareAsync()
        } catch (e: Exception) {
            toast("无法播放：${track.title}")
        }
        showLists()
        showNowPlaying()
    }

    /** 下一首；最后一首之后回到第一首。 */
    private fun next() {
        if (queue.isEmpty()) return
        // The index wraps around; for example, index 4 in a five-track queue goes to 0.
        index = (index + 1) % queue.size
        playCurrent()
    }

    private fun togglePlay() {
        // Does nothing until a track has been chosen.
        val mp = player ?: return
        paused = !paused
        try {
            // pause or start can throw while the player is still preparing. The flag has already
            // flipped, so the prepared listener honours it.
            if (paused) mp.pause() else mp.start()
        } catch (e: IllegalStateException) {
            // Still preparing: the prepared listener starts it unless paused.
        }
        showNowPlaying()
    }

    private fun showNowPlaying() {
        // An index of -1 or an empty queue shows the idle texts and the play icon.
        val track = queue.getOrNull(index)
        binding.miniTitle.text = track?.title ?: getString(R.string.mini_empty_title)
        binding.miniArtist.text = track?.artist ?: getString(R.string.mini_empty_sub)
        // A blank cover is passed to Coil as null rather than as an empty address. Both the
        // placeholder and the error image are the music placeholder.
        binding.miniCover.load(track?.cover?.takeIf { it.isNotBlank() }) {
            placeholder(R.drawable.ic_music_placeholder)
            error(R.drawable.ic_music_placeholder)
        }
        binding.miniPlay.setImageResource(
            if (track != null && !paused) R.drawable.ic_pause else R.drawable.ic_play
        )
        // Every adapter receives the playing uid, or null when nothing has been picked.
        listOf(results, playlist, favorites).forEach { it.currentUid = track?.uid }
    }

    private fun logout() {
        // Local state is cleared only after the server call returns or throws. Only ApiException
        // is swallowed here.
        lifecycleScope.launch {
            // 服务端退出失败也照样退出本机登录。
            try { ApiClient.logout() } catch (_: ApiException) { }
            // The local login ends even when the server call failed. ApiClient.logout has already
            // cleared the cookies in its finally block.
            Prefs.loggedIn = false
            player?.release()
            player = null
            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
            finish()
        }
    }

    private fun toast(message: String?) {
        // No toast is shown once the activity is finishing, and null or blank messages are
        // dropped.
        if (!isFinishing && !message.isNullOrBlank()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        /**
         * Page ids that showPage compares against.
         */
        const val PAGE_RESULTS = 0
        const val PAGE_PLAYLIST = 1
        const val PAGE_FAVORITES = 2
    }
}
