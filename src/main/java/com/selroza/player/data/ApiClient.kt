/*
 * Talks JSON over HTTP to the music service. Each public call builds its address with url from the
 * current Prefs.serverUrl, runs the request through send on the IO dispatcher, and reads the reply
 * with user or tracks. The cookie jar writes response cookies into Prefs.cookies and reads them
 * back for each request, so the session is kept outside the client object. A bad base address, a
 * network error, a non-2xx status and an unparseable or user-less body all surface as
 * ApiException.
 */
package com.selroza.player.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 音乐服务客户端（[Prefs.serverUrl]）。会话 Cookie 存在 [Prefs.cookies]，应用重启后仍可确认登录。
 * 所有网络调用都在 IO 线程执行；失败以 [ApiException] 抛出，message 可直接展示。
 */
object ApiClient {

    data class User(val id: Long, val username: String)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // A response without cookies leaves the stored text alone. A response with cookies
            // replaces the stored text with one Cookie.toString per line.
            if (cookies.isNotEmpty()) Prefs.cookies = cookies.joinToString("\n")
        }

        /**
         * Each stored line is parsed again against the request URL. Lines that Cookie.parse
         * rejects are dropped, and so are cookies whose expiry has passed. An empty store splits
         * into one blank line, which parses to nothing.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> = Prefs.cookies.lines()
            .mapNotNull { Cookie.parse(url, it) }
            .filter { it.expiresAt > System.currentTimeMillis() }
    }

    /**
     * The connect timeout is 8 seconds and each read times out after 15 seconds. A timeout reaches
     * send as an IOException.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun login(username: String, password: String): User {
        // The credentials go as a JSON body, for example
        // {"username":"tester01","password":"secret1"}, which is the shape LoginActivityTest
        // checks.
        val body = JSONObject().put("username", username).put("password", password).toString()
        return user(send(Request.Builder().url(url("api/login")).post(body.toRequestBody(JSON)).build()))
    }

    /** 服务器仍认可的会话用户；会话已失效（401/403）时为 null。 */
    suspend fun me(): User? = try {
        user(send(Request.Builder().url(url("api/me")).build()))
    } catch (e: ApiException) {
        // Only 401 and 403 mean the session is gone. Network failures (code 0) and other statuses
        // are rethrown, so callers can tell offline from logged out.
        if (e.code == 401 || e.code == 403) null else throw e
    }

    suspend fun logout() {
        try {
            send(Request.Builder().url(url("api/logout")).post(ByteArray(0).toRequestBody(JSON)).build())
        } finally {
            // The stored cookies are cleared even when the request throws. The exception still
            // propagates afterwards.
            Prefs.cookies = ""
        }
    }

    /**
     * addQueryParameter percent-encodes the query, so spaces and CJK text need no escaping here.
     */
    suspend fun search(query: String): List<Track> =
        tracks(send(Request.Builder().url(url("api/search") { addQueryParameter("q", query) }).build()))

    suspend fun random(): List<Track> = tracks(send(Request.Builder().url(url("api/random")).build()))

    /** 播放器直接打开的音频地址。 */
    fun streamUrl(track: Track): String = url("api/stream") {
        addQueryParameter("type", track.type)
        addQueryParameter("id", track.id)
    }.toString()

    private fun url(path: String, query: HttpUrl.Builder.() -> Unit = {}): HttpUrl {
        // The base address is read on every call, so a changed address applies to the next
        // request. A value that OkHttp can't parse fails with code 0.
        val base = Prefs.serverUrl.toHttpUrlOrNull() ?: throw ApiException("服务器地址不合法")
        return base.newBuilder().addPathSegments(path).apply(query).build()
    }

    /** Non-2xx answers carry the server's msg when it sent one. */
    private suspend fun send(request: Request): JSONObject = withContext(Dispatchers.IO) {
        try {
            client.newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                // An error status throws whether or not the body parsed. For example, a 500 with
                // an HTML body has no msg, so the fallback text is used together with code 500.
                if (!response.isSuccessful) {
                    val msg = json?.optString("msg").orEmpty()
                    throw ApiException(msg.ifBlank { "服务器错误（HTTP ${response.code}）" }, response.code)
                }
                // A 2xx body that is not a JSON object still fails, and it carries the status
                // code.
                json ?: throw ApiException("服务器返回格式不正确", response.code)
            }
        } catch (e: IOException) {
            // Only IOException is translated here. An ApiException thrown inside the use block is
            // not an IOException, so it passes through unchanged.
            throw ApiException("网络连接失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun user(root: JSONObject): User {
        // A missing user object is an error. A missing id defaults to 0 and a missing username to
        // empty text.
        val o = root.optJSONObject("user") ?: throw ApiException("服务器返回缺少用户信息")
        return User(o.optLong("id"), o.optString("username"))
    }

    private fun tracks(root: JSONObject): List<Track> {
        // A missing tracks array reads as an empty list, and entries that are not objects are
        // skipped.
        val arr = root.optJSONArray("tracks") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Track::fromJson) }
    }
}
