package com.selroza.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.selroza.player.data.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app as its host would, with Robolectric standing in for the device; not part of the
 * test suite, run by name (see README): resolves the launcher activity from the manifest, points
 * Prefs at -Dserver and -Dupdate, starts it, follows the activities it starts, and prints the text
 * of each visible view, the dialog on top and the last toast. -Dinput delivers the user's input,
 * steps split by ";": "viewId=text" types into a box, "click=viewId" (or a button's text) clicks,
 * "restart" starts the launcher again with what the app has stored.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var current: Activity

    @Test fun start() {
        Prefs.serverUrl = System.getProperty("server") ?: error("give the music service as -Dserver=http://…")
        System.getProperty("update")?.let { Prefs.updateUrl = it }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        open(launch)
        System.getProperty("input").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (name, value) = (step.split('=', limit = 2) + "").map { it.trim() }
            when (name) {
                "restart" -> { current.finish(); open(launch) }
                "click" -> find(value).performClick()
                else -> (find(name) as EditText).setText(value)
            }
            settle()
        }
        println("== ${current.javaClass.simpleName} ==")
        texts(current.window.decorView).forEach(::println)
        latestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog ==")
            texts(dialog.window!!.decorView).forEach(::println)
        }
        latestToast()?.let { println("== toast ==\n$it") }
    }

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        current = Robolectric.buildActivity(type, intent).setup().get()
        settle()
    }

    /** Lets the app's network work finish, starting each activity of this app that it asks for and naming the others. */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(current).nextStartedActivity
            if (next?.component?.packageName == app.packageName) return open(next)
            if (next != null) println("-> started ${next.action} ${next.dataString.orEmpty()}")
            Thread.sleep(100)
        }
    }

    private fun find(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val roots = listOfNotNull(latestDialog()?.takeIf { it.isShowing }?.window?.decorView, current.window.decorView)
        return roots.firstNotNullOfOrNull { root -> root.findViewById<View>(id).takeIf { id != 0 } ?: findText(root, name) }
            ?.let { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view }
            ?: error("no view $name on screen")
    }
}
