/*
 * Robolectric tests for the data layer: cover URL resolution, favorites persisting after Prefs is
 * initialised again, MvResume's save, load, trimming and rejection rules, and ActivityMvBinding
 * exposing every view. Each test starts from the server address set in setUp, and the expected
 * cover URLs depend on it.
 */
package com.selroza.player

import android.view.LayoutInflater
import com.selroza.player.data.Favorites
import com.selroza.player.data.MvItem
import com.selroza.player.data.MvResume
import com.selroza.player.data.Prefs
import com.selroza.player.data.Track
import com.selroza.player.databinding.ActivityMvBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * Runs before each test so that the absoluteCover results have a known base.
     */
    @Before fun setUp() { Prefs.serverUrl = "http://music.local:8080/" }

    @Test fun absoluteCoverResolvesOnlyServerPaths() {
        // A path with a leading slash and one without it resolve to the same address.
        assertEquals("http://music.local:8080/covers/a.png", Track.absoluteCover("/covers/a.png"))
        assertEquals("http://music.local:8080/covers/a.png", Track.absoluteCover("covers/a.png"))
        assertEquals("https://cdn.example/a.png", Track.absoluteCover("https://cdn.example/a.png"))
        // Input that is only whitespace trims to empty and is returned as it is.
        assertEquals("", Track.absoluteCover("  "))
    }

    @Test fun favouritesSurviveARestart() {
        val song = Track(type = "song", id = "1", title = "晚风", coverUrl = "covers/1.png")
        // Same id with a different type gives a different uid (mv:1 versus song:1), so favoriting
        // the song must not mark the mv.
        val mv = song.copy(type = "mv")
        assertTrue(Favorites.toggle(song))
        assertFalse(Favorites.isFavorite(mv))
        // Prefs.init runs again, as it does on a restart, and the favorite must still be read
        // back.
        Prefs.init(RuntimeEnvironment.getApplication())
        assertTrue(Favorites.isFavorite(song))
        // The stored relative cover comes back resolved against the address set in setUp.
        assertEquals("http://music.local:8080/covers/1.png", Favorites.all().single().cover)
        // Toggling a second time removes the favorite and reports false.
        assertFalse(Favorites.toggle(song))
        assertTrue(Favorites.all().isEmpty())
    }

    @Test fun mvResumeSavesAndLoadsTheQueue() {
        val queue = List(120) { MvItem(id = "v$it", title = "MV $it", cover = "mv/$it.jpg", duration = 215) }
        // Saves 120 items with index 2, position 5000 and duration -1. The assertions that follow
        // expect 100 items back, with duration 0.
        MvResume.save(queue, 2, 5000L, -1L)
        val state = MvResume.load()!!
        assertEquals(100, state.queue.size)
        assertEquals(Triple(2, 5000L, 0L), Triple(state.index, state.positionMs, state.durationMs))
        assertEquals("http://music.local:8080/mv/0.jpg", state.queue[0].cover)
        assertEquals("v0", state.queue[0].toTrack().id)

        // Out-of-range saves keep the last state; rememberQueue restarts at 0 with the duration in ms.
        MvResume.save(queue, 500, 1L, 1L)
        // Index 500 is out of range, so the earlier 5000 ms position must still be there.
        assertEquals(5000L, MvResume.load()!!.positionMs)
        MvResume.rememberQueue(queue.take(3), 1)
        // rememberQueue is expected to restart at 0 ms and store the first item's 215-second
        // duration as 215000 ms.
        assertEquals(Triple(1, 0L, 215000L), MvResume.load()!!.let { Triple(it.index, it.positionMs, it.durationMs) })

        // Non-object entries and blank ids are dropped, and the index is clamped to what is left.
        Prefs.mvResume = """{"index":9,"queue":[3,{"id":""},{"id":"a","title":"A"}]}"""
        // Of the three entries, only a survives, so index 9 is expected to clamp to 0.
        assertEquals(listOf("a") to 0, MvResume.load()!!.let { s -> s.queue.map { it.id } to s.index })

        // Empty, malformed, queue-less and all-blank-id inputs must each load as null. raw doubles
        // as the assertion message, so a failure names the input.
        for (raw in listOf("", "{broken", """{"index":0}""", """{"queue":[{"id":" "}]}""")) {
            Prefs.mvResume = raw
            assertNull(raw, MvResume.load())
        }
        MvResume.rememberQueue(queue, 0)
        // clear must remove a queue that was just remembered.
        MvResume.clear()
        assertNull(MvResume.load())
    }

    @Test fun mvBindingInflatesEveryView() {
        // Inflates with the application context, then checks each listed view for null.
        val binding = ActivityMvBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))
        listOf(binding.playerView, binding.mvBack, binding.mvTitle, binding.mvStar, binding.mvPrev,
            binding.mvPlay, binding.mvNext, binding.mvLoading, binding.mvError, binding.mvTopBar, binding.mvControls)
            .forEach { assertNotNull(it) }
    }
}
