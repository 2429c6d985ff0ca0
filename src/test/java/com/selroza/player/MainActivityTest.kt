/*
 * Drives MainActivity under Robolectric against a MockWebServer that points Prefs.serverUrl at
 * itself, covering search, random picks, the play queue, favourites, logout, the logged-out
 * redirect and the pending-update dialog. Each test starts logged in, and ShadowMediaPlayer
 * reports every track as 3000 ms long so playback can be advanced on the main looper. Replies are
 * enqueued before the click that sends the request, because MockWebServer answers in enqueue
 * order. idleUntil polls because responses arrive on real threads. Rows are read through
 * ItemTrackBinding once their view holder exists.
 */
package com.selroza.player

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selroza.player.data.AppVersion
import com.selroza.player.data.Favorites
import com.selroza.player.data.Prefs
import com.selroza.player.databinding.ItemTrackBinding
import com.selroza.player.ui.LoginActivity
import com.selroza.player.ui.MainActivity
import com.selroza.player.ui.SettingsActivity
import com.selroza.player.ui.UpdateFlow
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh server for each test; tearDown shuts it down so a test never receives another test's
     * queued replies.
     */
    private lateinit var server: MockWebServer

    /**
     * The first song has an album, the local source and no source_label, while the second has no
     * album and its own source_label, so together they cover both subtitle rules checked in the
     * search test.
     */
    private val tracks = """{"tracks":[
        {"type":"song","id":"1","title":"晚风","artist":"林间","album":"四季","source":"local"},
        {"type":"song","id":"2","title":"山歌","artist":"青禾","source":"cloud","source_label":"试听"}]}"""

    @Before fun setUp() {
        server = musicServer()
        Prefs.loggedIn = true
        Prefs.username = "tester01"
        // Every data source reports 3000 ms at offset 0, which is why the playback test idles 4
        // seconds to get past one track's end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    @After fun tearDown() { server.shutdown() }

    /**
     * setup() runs create, start and resume and gives the first layout, so views can be found and
     * clicked right after this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.list(id: Int) = findViewById<RecyclerView>(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.row(list: Int, position: Int): ItemTrackBinding {
        // Rows are bound only after a layout pass that follows the adapter update posted from the
        // network reply, so this polls until the holder exists rather than failing on null.
        idleUntil { list(list).findViewHolderForAdapterPosition(position) != null }
        return ItemTrackBinding.bind(list(list).findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /**
     * Sets the box first and then clicks, because the activity reads the box when the button is
     * clicked.
     */
    private fun MainActivity.searchFor(query: String) {
        findViewById<TextView>(R.id.searchInput).text = query
        findViewById<View>(R.id.searchBtn).performClick()
    }

    /**
     * Returns the resource id the play button's drawable was created from, so play/pause state is
     * compared by id and not by pixels.
     */
    private fun MainActivity.playIcon() =
        shadowOf(findViewById<ImageButton>(R.id.miniPlay).drawable).createdFromResId

    @Test fun searchFillsResultsAndBlankQuerySendsNothing() {
        val activity = launch()
        assertEquals("tester01", activity.text(R.id.userLabel))
        // A whitespace-only query must send nothing, so requestCount stays 0, and it must show a
        // non-blank toast instead.
        activity.searchFor("  ")
        assertEquals(0, server.requestCount)
        assertTrue(latestToast()!!.isNotBlank())

        // The reply is enqueued only after the blank search, so any request sent by that search
        // would have shown up in the count above.
        server.enqueue(json(tracks))
        activity.searchFor("林间")
        idleUntil { activity.list(R.id.resultsList).adapter!!.itemCount == 2 }
        // The Chinese query reaches the server as percent-encoded UTF-8 in q, and the path is
        // compared exactly.
        assertEquals("/api/search?q=%E6%9E%97%E9%97%B4", server.takeRequest().path)
        assertFalse(activity.findViewById<View>(R.id.resultsEmpty).isShown)
        // A blank source label falls back to the source's own label.
        assertEquals("林间 · 四季 · 本地曲库", activity.row(R.id.resultsList, 0).subtitle.text.toString())
        assertEquals("青禾 · 试听", activity.row(R.id.resultsList, 1).subtitle.text.toString())

        // An empty track list from the random button empties the results list and makes the empty
        // view visible.
        server.enqueue(json("""{"tracks":[]}"""))
        activity.findViewById<View>(R.id.randomBtn).performClick()
        idleUntil { activity.list(R.id.resultsList).adapter!!.itemCount == 0 }
        assertEquals("/api/random", server.takeRequest().path)
        assertTrue(activity.findViewById<View>(R.id.resultsEmpty).isShown)

        // A 503 whose body has msg shows that msg verbatim as the toast, and the progress view
        // must be hidden again after the failure.
        server.enqueue(json("""{"msg":"搜索服务维护中"}""", 503))
        activity.searchFor("x")
        idleUntil { latestToast() == "搜索服务维护中" }
        assertFalse(activity.findViewById<View>(R.id.progress).isShown)
    }

    @Test fun rowPlaysQueueAndMiniPlayerFollows() {
        val activity = launch()
        assertEquals(activity.getString(R.string.mini_empty_title), activity.text(R.id.miniTitle))
        server.enqueue(json(tracks))
        activity.searchFor("歌")
        // Clicking the second row plays it with both tracks queued: the mini player shows its
        // title and artist, the icon turns to pause and that row's badge appears.
        activity.row(R.id.resultsList, 1).root.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("山歌" to "青禾", activity.text(R.id.miniTitle) to activity.text(R.id.miniArtist))
        assertEquals(R.drawable.ic_pause, activity.playIcon())
        assertEquals(View.VISIBLE, activity.row(R.id.resultsList, 1).badge.visibility)

        // The play tab shows the playlist view with both queued tracks, hides the results view and
        // marks the tab selected.
        activity.findViewById<View>(R.id.tabPlay).performClick()
        assertTrue(activity.findViewById<View>(R.id.playlistView).isShown)
        assertFalse(activity.findViewById<View>(R.id.resultsView).isShown)
        assertTrue(activity.findViewById<View>(R.id.tabPlay).isSelected)
        assertEquals(2, activity.list(R.id.playlistList).adapter!!.itemCount)

        // Next after the last track goes back to the first.
        activity.findViewById<View>(R.id.miniNext).performClick()
        assertEquals("晚风", activity.text(R.id.miniTitle))
        // The first click pauses, so the icon offers play, and the second click resumes, so it
        // shows pause again.
        activity.findViewById<View>(R.id.miniPlay).performClick()
        assertEquals(R.drawable.ic_play, activity.playIcon())
        activity.findViewById<View>(R.id.miniPlay).performClick()
        assertEquals(R.drawable.ic_pause, activity.playIcon())

        // A track that ends moves on to the next.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        // Four seconds exceeds the 3000 ms duration set in setUp, so completion fires once and the
        // queue moves from the first track to the second.
        assertEquals("山歌", activity.text(R.id.miniTitle))
    }

    @Test fun starTogglesFavouriteOnEveryList() {
        val activity = launch()
        server.enqueue(json(tracks))
        activity.searchFor("晚风")
        // Starring a search row adds the track to Favorites at once and swaps the row's icon to
        // the filled star.
        activity.row(R.id.resultsList, 0).star.performClick()
        // The store is read directly, so this proves exactly one entry was saved, not only that
        // the icon changed.
        assertTrue(Favorites.all().single().title == "晚风")
        assertEquals(R.drawable.ic_star_filled,
            shadowOf(activity.row(R.id.resultsList, 0).star.drawable).createdFromResId)

        activity.findViewById<View>(R.id.tabFavorite).performClick()
        assertEquals(1, activity.list(R.id.favoritesList).adapter!!.itemCount)
        // Un-starring on the favourites tab empties the store and shows the empty view. Going back
        // to search rebinds the result row, which must then show the plain star.
        activity.row(R.id.favoritesList, 0).star.performClick()
        assertTrue(Favorites.all().isEmpty())
        assertTrue(activity.findViewById<View>(R.id.favoritesEmpty).isShown)
        activity.findViewById<View>(R.id.tabSearch).performClick()
        assertEquals(R.drawable.ic_star,
            shadowOf(activity.row(R.id.resultsList, 0).star.drawable).createdFromResId)
    }

    @Test fun logoutReturnsToLoginEvenWhenServerFails() {
        // The 500 is queued before launch, and the first request the server records is the logout
        // call. Logout must still clear Prefs.loggedIn, finish the activity and start
        // LoginActivity.
        server.enqueue(json("{}", 500))
        val activity = launch()
        activity.findViewById<View>(R.id.logoutBtn).performClick()
        // Logout waits on a network round trip, so finishing is polled rather than asserted at
        // once.
        idleUntil { activity.isFinishing }
        assertEquals("/api/logout", server.takeRequest().path)
        assertFalse(Prefs.loggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun loggedOutStartGoesToLogin() {
        Prefs.loggedIn = false
        // Only create() runs: with loggedIn false the activity already finishes and starts
        // LoginActivity during onCreate.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(controller.get().isFinishing)
        assertEquals(LoginActivity::class.java.name,
            shadowOf(controller.get()).nextStartedActivity.component?.className)
    }

    @Test fun settingsButtonAndPendingUpdate() {
        // Setting UpdateFlow.pending before launch makes the activity show the new-version dialog
        // on start. Its text is read from the dialog's views via texts().
        UpdateFlow.pending = AppVersion(13, "1.0.12", "修复", "http://127.0.0.1/a.apk", null, 10, false)
        val activity = launch()
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("发现新版本 v1.0.12"))
        activity.findViewById<View>(R.id.settingsBtn).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
