/*
 * Robolectric tests for LoginActivity and ApiClient against a MockWebServer. Each test gets a
 * fresh server in setUp, which tearDown shuts down. A test enqueues the replies it needs, launches
 * the activity and waits on a condition. The cases cover signing in and reusing the cookie, local
 * input checks that send no request, refused logins, the on-screen keypad, a stored login at
 * startup with its three outcomes, and the messages ApiClient builds for bad replies and bad
 * addresses.
 */
package com.selroza.player

import android.view.KeyEvent
import android.widget.EditText
import com.selroza.player.data.ApiClient
import com.selroza.player.data.ApiException
import com.selroza.player.data.Prefs
import com.selroza.player.ui.LoginActivity
import com.selroza.player.ui.MainActivity
import com.selroza.player.ui.TvKeypadDialog
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: MockWebServer

    @Before fun setUp() { server = musicServer() }
    @After fun tearDown() { server.shutdown() }

    /**
     * setup takes the activity through create, start and resume, so any startup check has begun
     * before the test acts.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Fills both fields by id and clicks the button, the same path a user takes.
     */
    private fun submit(activity: LoginActivity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.usernameInput).setText(user)
        activity.findViewById<EditText>(R.id.passwordInput).setText(password)
        activity.findViewById<android.view.View>(R.id.loginBtn).performClick()
    }

    @Test fun goodSignInRecordsUserAndOpensMain() {
        // This Set-Cookie header is what ApiClient's cookie jar stores for later requests.
        server.enqueue(json("""{"user":{"id":7,"username":"tester01"}}""").addHeader("Set-Cookie", "session=abc; Path=/"))
        val activity = launch()
        // The surrounding spaces are expected to be trimmed, both in the request body and in
        // Prefs.username.
        submit(activity, " tester01 ", "secret1")
        idleUntil { activity.isFinishing }
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("\"username\":\"tester01\"") && body.contains("\"password\":\"secret1\""))
        assertTrue(Prefs.loggedIn)
        assertEquals("tester01", Prefs.username)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The session cookie is kept on the device and sent again, as after a restart.
        server.enqueue(json("""{"user":{"id":7,"username":"tester01"}}"""))
        // me runs blocking so that the next takeRequest sees its Cookie header.
        runBlocking { ApiClient.me() }
        // Only name=value is sent back; the Path attribute stays on the client.
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }

    @Test fun invalidInputSendsNothing() {
        val activity = launch()
        // A blank name and then a five-character password must each show a toast.
        submit(activity, "  ", "secret1")
        assertEquals("请输入账号和密码", latestToast())
        submit(activity, "tester01", "12345")
        assertEquals("密码至少 6 位", latestToast())
        // A request count of 0 shows that neither check reached the network.
        assertEquals(0, server.requestCount)
    }

    @Test fun refusedLoginShowsServerMessageAndReenablesForm() {
        // ApiClient.send turns a 401 with msg into an ApiException carrying that text, and the
        // activity is expected to toast it.
        server.enqueue(json("""{"msg":"账号或密码错误"}""", 401))
        val activity = launch()
        submit(activity, "tester01", "wrong-pass")
        idleUntil { latestToast() == "账号或密码错误" }
        // The form must accept input again after the failure.
        assertTrue(activity.findViewById<android.view.View>(R.id.loginBtn).isEnabled)
        assertTrue(activity.findViewById<EditText>(R.id.passwordInput).isEnabled)
        assertFalse(Prefs.loggedIn)
        assertFalse(activity.isFinishing)
    }

    @Test fun confirmKeyOpensKeypadAndTextComesBack() {
        val activity = launch()
        val field = activity.findViewById<EditText>(R.id.usernameInput)
        // Pressing and releasing the centre key on the field is expected to open TvKeypadDialog.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val dialog = latestDialog() as TvKeypadDialog
        assertTrue(dialog.isShowing)
        val root = dialog.window!!.decorView
        clickText(root, "清空")
        clickText(root, "a")
        clickText(root, "大写")
        clickText(root, "B")
        // The typed 7 is followed by DEL, so the expected result is only aB.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        clickText(root, "完成")
        assertEquals("aB", field.text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test fun storedSessionConfirmedOpensMain() {
        // With a login already stored, a valid me reply must send the activity on to MainActivity.
        Prefs.loggedIn = true
        server.enqueue(json("""{"user":{"id":7,"username":"tester01"}}"""))
        val activity = launch()
        idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun sessionUnknownToServerClearsLogin() {
        Prefs.loggedIn = true
        // A 401 makes ApiClient.me return null. The test expects this to clear the login while the
        // screen stays open.
        server.enqueue(json("""{"msg":"登录已失效"}""", 401))
        val activity = launch()
        idleUntil { !Prefs.loggedIn }
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun unreachableServerKeepsLoginAndToasts() {
        Prefs.loggedIn = true
        // With the server shut down, the connection fails with an IOException, so me sees code 0
        // and rethrows instead of returning null. The stored login must survive.
        server.shutdown()
        val activity = launch()
        idleUntil { latestToast()?.startsWith("网络连接失败") == true }
        assertTrue(Prefs.loggedIn)
        assertFalse(activity.isFinishing)
    }

    @Test fun apiClientErrorPaths() = runBlocking {
        // The HTML body does not parse and carries no msg, so the message falls back to the HTTP
        // 500 form.
        server.enqueue(json("<html>oops</html>", 500))
        assertEquals("服务器错误（HTTP 500）", runCatching { ApiClient.search("x") }.exceptionOrNull()?.message)
        // A successful status with a body that isn't JSON fails as a format error.
        server.enqueue(json("not json"))
        assertEquals("服务器返回格式不正确", runCatching { ApiClient.random() }.exceptionOrNull()?.message)
        // me() answers null only for a refused session; other failures are errors.
        server.enqueue(json("""{"msg":"维护中"}""", 503))
        val e = runCatching { ApiClient.me() }.exceptionOrNull() as ApiException
        assertEquals("维护中" to 503, e.message to e.code)
        // The space in the host makes toHttpUrlOrNull return null, so the call fails before any
        // request is made.
        Prefs.serverUrl = "http://bad host"
        assertEquals("服务器地址不合法", runCatching { ApiClient.me() }.exceptionOrNull()?.message)
    }
}
