/*
 * Reacts to boot broadcasts by opening the main screen when logged in, or the login screen
 * otherwise, but only while the auto-start preference is on.
 */
package com.selroza.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selroza.player.data.Prefs
import com.selroza.player.ui.LoginActivity
import com.selroza.player.ui.MainActivity

/**
 * 开机自启动：收到开机广播后拉起主界面（未登录时拉起登录页）。
 * 需配合设置页开关 [Prefs.bootAutoStart]，开关关闭时不拉起。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in BOOT_ACTIONS) return
        if (!Prefs.bootAutoStart) return

        val target = if (Prefs.loggedIn) MainActivity::class.java else LoginActivity::class.java
        // NEW_TASK is needed to start an activity from a receiver context.
        val launch = Intent(context, target).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        // Any launch failure is swallowed so the receiver does not throw.
        runCatching { context.startActivity(launch) }
    }

    private companion object {
        val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
