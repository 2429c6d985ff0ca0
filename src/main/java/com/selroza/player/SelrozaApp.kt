/*
 * Registers this Application subclass so that its onCreate passes the application to Prefs.init
 * when the process starts.
 */
package com.selroza.player

import android.app.Application
import com.selroza.player.data.Prefs

/** 应用入口：在任何界面、广播读写配置之前初始化 [Prefs]。 */
class SelrozaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
