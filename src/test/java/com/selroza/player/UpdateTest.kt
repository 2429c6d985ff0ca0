/*
 * Tests the update check and download against a MockWebServer that stands in for both the update
 * platform and the file host. UpdateChecker.parse and fetch turn the platform's JSON envelope into
 * a CheckResult or an exception whose message is asserted through failure().
 * UpdateChecker.download fills UpdateStore's part file, resumes with Range, verifies size and
 * SHA-256, retries server errors and leaves the final APK file. UpdateFlow, started from
 * SettingsActivity, shows the dialog and then installs or sends the user to the unknown-sources
 * page. base is the check URL on this server, and newer() describes the 1000-byte apk.
 */
package com.selroza.player

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.selroza.player.data.AppVersion
import com.selroza.player.data.CheckResult
import com.selroza.player.data.DownloadProgress
import com.selroza.player.data.UpdateChecker
import com.selroza.player.data.UpdateStore
import com.selroza.player.ui.SettingsActivity
import com.selroza.player.ui.UpdateFlow
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: MockWebServer
    private lateinit var base: String
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Each byte is its index times 7, truncated to a byte, so a range taken from the wrong offset
     * fails the byte comparison.
     */
    private val apk = ByteArray(1000) { (it * 7).toByte() }

    @Before fun setUp() {
        server = MockWebServer().apply { start() }
        // An absolute URL, because parse resolves relative download_url values such as /apk/13.apk
        // against it.
        base = server.url("/index.php/api/update/check?app_key=selroza_tv").toString()
    }

    @After fun tearDown() { server.shutdown() }

    /**
     * Lowercase hex, two digits per byte: the form newer() puts in sha256 and that
     * UpdateStore.sha256 is compared against.
     */
    private fun sha(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A code of 0 is the success case. msg is inserted raw into the JSON, so it must not contain
     * quotes.
     */
    private fun envelope(data: String, code: Int = 0, msg: String = "success") =
        """{"code":$code,"msg":"$msg","data":$data}"""

    /**
     * The default relative url resolves against base to this server, so a following APK response
     * answers the download.
     */
    private fun newer(url: String = "/apk/13.apk") = envelope(
        """{"has_update":true,"version_code":13,"version_name":"1.0.12","download_url":"$url",
            "sha256":"${sha(apk)}","file_size":${apk.size},"force_update":false}""")

    /**
     * Builds the AppVersion directly with an absolute APK URL for tests that skip the check.
     * Passing a different sha or size makes verification fail.
     */
    private fun version(sha: String? = sha(apk), size: Long = apk.size.toLong()) =
        AppVersion(13, "1.0.12", "", server.url("/apk/13.apk").toString(), sha, size, false)

    /**
     * Returns the thrown exception's message, or null when block finishes normally.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun parseReadsTheEnvelope() {
        // has_update false means up to date. With has_update absent, a version_code of 0 does too.
        assertEquals(CheckResult.UpToDate, UpdateChecker.parse(envelope("""{"has_update":false,"version_code":13}"""), base))
        assertEquals(CheckResult.UpToDate, UpdateChecker.parse(envelope("""{"version_code":0}"""), base))
        // Loose types are accepted: the string "1" as true, the string "1000" as a size, 1 as
        // force. With no version_name, versionName becomes "13", so the list reads 13, 1000, true.
        val update = UpdateChecker.parse(envelope(
            """{"has_update":"1","version_code":13,"download_url":"/apk/13.apk","file_size":"1000","force_update":1}"""), base)
        val v = (update as CheckResult.Update).version
        assertEquals(server.url("/apk/13.apk").toString(), v.apkUrl)
        assertEquals(listOf("13", "1000", "true"), listOf(v.versionName, v.size.toString(), v.force.toString()))

        // An error code with a msg reports that msg. With an empty msg the report names the code,
        // for example 5.
        assertEquals("app_key 不存在", failure { UpdateChecker.parse(envelope("null", 404, "app_key 不存在"), base) })
        assertEquals("平台返回错误（code=5）", failure { UpdateChecker.parse(envelope("null", 5, ""), base) })
        // A missing data, a missing version_code, a missing download_url without has_update, and a
        // non-JSON body each fail with their own message.
        assertEquals("响应缺少 data", failure { UpdateChecker.parse("""{"code":0}""", base) })
        assertEquals("version_code 缺失", failure { UpdateChecker.parse(envelope("""{"has_update":true}"""), base) })
        assertEquals("download_url 缺失", failure { UpdateChecker.parse(envelope("""{"version_code":13}"""), base) })
        assertEquals("响应格式不正确", failure { UpdateChecker.parse("<html>", base) })
    }

    @Test fun fetchSendsVersionAndReportsHttpErrors() {
        server.enqueue(json(newer()))
        // fetch appends version_code=12 to the existing query with &, so app_key is kept.
        assertTrue(UpdateChecker.fetch(base, 12) is CheckResult.Update)
        assertEquals("/index.php/api/update/check?app_key=selroza_tv&version_code=12", server.takeRequest().path)
        // A 403 with a msg body reports that msg. A 502 without a body reports the status, and a
        // string that is not a URL fails before any request.
        server.enqueue(json("""{"msg":"签名错误"}""", 403))
        assertEquals("签名错误", failure { UpdateChecker.fetch(base, 12) })
        server.enqueue(MockResponse().setResponseCode(502))
        assertEquals("HTTP 502", failure { UpdateChecker.fetch(base, 12) })
        assertEquals("更新地址不合法", failure { UpdateChecker.fetch("not a url", 12) })
    }

    @Test fun downloadResumesPartialFileWithRange() {
        val v = version()
        UpdateStore.prepare(context, v)
        // 400 of the 1000 bytes are already in the part file, so the request must carry Range
        // bytes=400- and the 206 body supplies the other 600.
        UpdateStore.partFile(context, 13).writeBytes(apk.copyOf(400))
        server.enqueue(MockResponse().setResponseCode(206).setBody(Buffer().write(apk, 400, 600)))
        val progress = mutableListOf<DownloadProgress>()
        val file = UpdateChecker.download(context, v) { progress += it }
        assertEquals("bytes=400-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(apk, file.readBytes())
        // Progress starts at 400/1000 = 40 percent and ends at 100. On success the part file is
        // gone and the result holds all 1000 bytes.
        assertEquals(listOf(40, 100), listOf(progress.first().percent, progress.last().percent))
        assertFalse(UpdateStore.partFile(context, 13).exists())
    }

    @Test fun serverIgnoringRangeRestartsFromZero() {
        UpdateStore.prepare(context, version())
        // The part file holds 300 zero bytes, and the server ignores Range with a full 200 body.
        // The part must be discarded rather than appended to, or the result would be 1300 bytes.
        UpdateStore.partFile(context, 13).writeBytes(ByteArray(300))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        assertArrayEquals(apk, UpdateChecker.download(context, version()) {}.readBytes())
    }

    @Test fun sizeOrChecksumMismatchDeletesWithoutRetry() {
        // A wrong checksum and a short 900-byte body each fail at once. Two responses bring
        // exactly two requests, so neither case is retried, and neither the part file nor the
        // final file is left.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        assertTrue(failure { UpdateChecker.download(context, version(sha = sha(ByteArray(3)))) {} }!!
            .startsWith("安装包校验失败"))
        server.enqueue(MockResponse().setBody(Buffer().write(apk, 0, 900)))
        assertTrue(failure { UpdateChecker.download(context, version()) {} }!!.startsWith("安装包大小不一致"))
        assertFalse(UpdateStore.partFile(context, 13).exists())
        assertFalse(UpdateStore.apkFile(context, 13).exists())
        assertEquals(2, server.requestCount)
    }

    @Test fun retriesRunOutWithTheirMessage() {
        // Three 500s use up the retries. The message carries the status and the retry count, and
        // three requests mean three attempts in all.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(500)) }
        assertEquals("服务器无响应（HTTP 500）（已重试 3 次）", failure { UpdateChecker.download(context, version()) {} })
        assertEquals(3, server.requestCount)
    }

    /**
     * Types base into the update box and clicks check, returning the controller so tests can also
     * drive the lifecycle.
     */
    private fun settingsChecking(): ActivityController<SettingsActivity> {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<EditText>(R.id.updateUrlInput).setText(base)
        controller.get().findViewById<android.view.View>(R.id.checkBtn).performClick()
        return controller
    }

    @Test fun manualCheckDownloadsAndInstalls() {
        // The check reply comes first, then the APK body that the positive button downloads.
        server.enqueue(json(newer()))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        val activity = settingsChecking().get()
        idleUntil { latestDialog()?.isShowing == true }
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("发现新版本 v1.0.12"))
        // With install permission granted, the positive button downloads and then starts
        // ACTION_VIEW. It uses a content URI from the app's FileProvider authority and the APK
        // MIME type, and the stored file must hash to the apk's SHA-256.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.selroza.player.tv.fileprovider", install.data?.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(sha(apk), UpdateStore.sha256(UpdateStore.apkFile(context, 13)))
    }

    @Test fun manualCheckUpToDateAndFailureToasts() {
        // An up-to-date reply toasts the installed version name. A platform error toasts its msg
        // after a prefix.
        server.enqueue(json(envelope("""{"has_update":false}""")))
        settingsChecking()
        idleUntil { latestToast() == "当前已是最新版本 v1.0.11" }
        server.enqueue(json(envelope("null", 404, "未知的 app_key")))
        settingsChecking()
        idleUntil { latestToast() == "检查更新失败：未知的 app_key" }
        // Without has_update the platform may offer the installed version itself.
        server.enqueue(json(envelope("""{"version_code":12,"download_url":"/apk/12.apk"}""")))
        settingsChecking()
        idleUntil { latestToast() == "当前已是最新版本 v1.0.11" }
    }

    @Test fun leavingTheScreenMidCheckOrDownloadLeavesNoStaleState() {
        // The check reply is held back 300 ms while the activity is destroyed. The sleep and idle
        // then deliver the late result to a screen that is gone.
        server.enqueue(json(newer()).setHeadersDelay(300, TimeUnit.MILLISECONDS))
        settingsChecking().pause().stop().destroy()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        // The next check still runs, up to its download; leaving then shows no failure.
        server.enqueue(json(newer()))
        // The APK reply is held back too. Once request 3, the download, has arrived, the screen is
        // destroyed mid-download.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)).setHeadersDelay(300, TimeUnit.MILLISECONDS))
        val controller = settingsChecking()
        idleUntil { (latestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE) != null }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { server.requestCount == 3 }
        controller.pause().stop().destroy()
        // The download still completes into apkFile. After it settles, the latest dialog must not
        // show the failure text.
        idleUntil { UpdateStore.apkFile(context, 13).exists() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(texts(latestDialog()!!.window!!.decorView).contains("更新失败"))
    }

    @Test fun installWithoutPermissionOpensUnknownSourcesSettings() {
        // The APK is already at apkFile, and the version is pending with install permission
        // denied.
        UpdateStore.apkFile(context, 13).writeBytes(apk)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        UpdateFlow.pending = version()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Here flushPending opens the unknown-sources page for this package and toasts the user to
        // retry the update.
        UpdateFlow.flushPending(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.selroza.player.tv", intent.dataString)
        assertEquals("请先允许安装未知应用，再点一次更新", latestToast())
    }
}
