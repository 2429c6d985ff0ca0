package com.selroza.player

import com.selroza.player.ui.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("LOGIN " + a.findViewById<android.widget.TextView>(R.id.loginBtn).text)
    }
}
