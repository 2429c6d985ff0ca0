/*
 * Keeps the player's settings and login state in one private SharedPreferences file behind a
 * singleton. init must run before any property is read or written, because every accessor goes
 * through the lateinit handle. init also runs a one-time cleanup, guarded by a stored flag. Both
 * URL properties pass through normalizeUrl on read and on write, so callers get a scheme-prefixed
 * address without a trailing slash, or the default.
 */
package com.selroza.player.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户配置持久化：服务器地址、登录态。
 */
object Prefs {
    private const val FILE = "selroza_prefs"
    const val DEFAULT_SERVER = "https://music.service.example"
    val DEFAULT_UPDATE_URL: String
        get() = "https://apk.service.example/index.php/api/update/check?app_key=YOUR_APP_KEY"

    /**
     * Assigned only in init; touching any property earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // 一次性迁移：清除旧版本写入的内网服务器地址和非默认的更新地址。
        if (!sp.getBoolean("migrated_2_0", false)) {
            val oldServer = sp.getString("server_url", "").orEmpty()
            // A removed entry makes the serverUrl getter fall back to DEFAULT_SERVER.
            if (isLocalAddress(oldServer)) {
                sp.edit().remove("server_url").apply()
            }
            val oldUpdate = sp.getString("update_url", "").orEmpty()
            // Blank entries are left alone, since the getter already maps them to the default.
            if (oldUpdate.isNotBlank() && !oldUpdate.contains("apk.service.example")) {
                sp.edit().remove("update_url").apply()
            }
            // The flag is set even when nothing was removed, so these checks run once per install.
            sp.edit().putBoolean("migrated_2_0", true).apply()
        }
    }

    private fun isLocalAddress(raw: String): Boolean {
        val lower = raw.lowercase()
        return lower.contains("192.168.") ||
            lower.contains("127.0.0.1") ||
            lower.contains("localhost") ||
            lower.startsWith("http://10.") ||
            lower.contains(":8787")
    }

    /**
     * Writing a blank value stores DEFAULT_SERVER itself, not an empty string.
     */
    var serverUrl: String
        get() = normalizeUrl(sp.getString("server_url", "").orEmpty(), DEFAULT_SERVER)
        set(value) = sp.edit().putString("server_url", normalizeUrl(value, DEFAULT_SERVER)).apply()

    var updateUrl: String
        get() = normalizeUrl(sp.getString("update_url", "").orEmpty(), DEFAULT_UPDATE_URL)
        set(value) = sp.edit().putString("update_url", normalizeUrl(value, DEFAULT_UPDATE_URL)).apply()

    var username: String
        get() = sp.getString("username", "").orEmpty()
        set(value) = sp.edit().putString("username", value).apply()

    /**
     * Returns 0 when no user has been saved.
     */
    var userId: Long
        get() = sp.getLong("user_id", 0L)
        set(value) = sp.edit().putLong("user_id", value).apply()

    var loggedIn: Boolean
        get() = sp.getBoolean("logged_in", false)
        set(value) = sp.edit().putBoolean("logged_in", value).apply()

    var mvResume: String
        get() = sp.getString("mv_resume", "").orEmpty()
        set(value) = sp.edit().putString("mv_resume", value).apply()

    /** 收藏曲目（JSON 数组），见 [Favorites] */
    var favorites: String
        get() = sp.getString("favorites", "").orEmpty()
        set(value) = sp.edit().putString("favorites", value).apply()

    /** 音乐服务的会话 Cookie（每行一个 Set-Cookie 值），见 [ApiClient] */
    var cookies: String
        get() = sp.getString("cookies", "").orEmpty()
        set(value) = sp.edit().putString("cookies", value).apply()

    /** 开机自启：默认开启 */
    var bootAutoStart: Boolean
        get() = sp.getBoolean("boot_auto_start", true)
        set(value) = sp.edit().putBoolean("boot_auto_start", value).apply()

    fun normalizeUrl(raw: String, fallback: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return fallback
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }
}
