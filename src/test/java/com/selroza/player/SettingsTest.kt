/*
 * Tests SettingsActivity and BootReceiver under Robolectric. The update address is normalised and
 * stored both on check and on pause. The boot switch decides what BootReceiver starts. The
 * set-home button tries a role request, then the system home settings page, then a help dialog.
 * The diagnosis buttons report through toasts and an exported file. After each click the tests
 * read Prefs directly to show the value was stored, not just displayed. Fake activities and intent
 * filters registered on the shadow PackageManager choose which home path is taken.
 */
package com.selroza.player

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.selroza.player.data.Prefs
import com.selroza.player.ui.LoginActivity
import com.selroza.player.ui.MainActivity
import com.selroza.player.ui.SettingsActivity
import com.selroza.player.ui.TvHome
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is a getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the controller rather than the activity, so a test can also drive pause().
     */
    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun updateAddressSavedNormalisedOnCheckAndPause() {
        val controller = launch()
        val activity = controller.get()
        assertEquals("v1.0.11（versionCode 12）", activity.text(R.id.versionValue))
        val input = activity.findViewById<EditText>(R.id.updateUrlInput)
        assertTrue(input.text.startsWith("https://apk.service.example/"))
        input.setText(" apk.local/check?app_key=selroza_tv/ ")
        activity.click(R.id.checkBtn)
        assertEquals("https://apk.local/check?app_key=selroza_tv", Prefs.updateUrl)
        assertEquals(Prefs.updateUrl, input.text.toString())
        // An explicit http scheme and port are kept, and only the trailing slash goes. Pausing
        // stores the box without a check, so an edit is not lost when leaving.
        input.setText("http://apk.example:9000/")
        controller.pause()
        assertEquals("http://apk.example:9000", Prefs.updateUrl)
        activity.click(R.id.backBtn)
        assertTrue(activity.isFinishing)
    }

    /**
     * Calls the receiver directly with a bare intent of the given action, then pops the next
     * activity started on the application. The result is null when the receiver started nothing.
     */
    private fun boot(action: String): Intent? {
        BootReceiver().onReceive(app, Intent(action))
        return shadowOf(app).nextStartedActivity
    }

    @Test fun bootSwitchDecidesWhatStartsOnBoot() {
        val activity = launch().get()
        val switch = activity.findViewById<CompoundButton>(R.id.switchBoot)
        // Boot start defaults to on. The receiver then opens MainActivity when logged in and
        // LoginActivity otherwise, for the standard boot action and both quick-boot actions.
        assertTrue(switch.isChecked)
        Prefs.loggedIn = true
        assertEquals(MainActivity::class.java.name, boot(Intent.ACTION_BOOT_COMPLETED)?.component?.className)
        Prefs.loggedIn = false
        assertEquals(LoginActivity::class.java.name, boot("android.intent.action.QUICKBOOT_POWERON")?.component?.className)
        assertEquals(LoginActivity::class.java.name, boot("com.htc.intent.action.QUICKBOOT_POWERON")?.component?.className)
        // An unrelated action such as screen-on starts nothing, even with the switch on.
        assertNull(boot(Intent.ACTION_SCREEN_ON))
        // Turning the switch off clears Prefs.bootAutoStart, after which even the boot action
        // starts nothing.
        switch.performClick()
        assertFalse(Prefs.bootAutoStart)
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test fun setHomeLaunchesRoleRequestWhenRoleAvailable() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java)) as ShadowRoleManager
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        // Set false first so the assertion below proves the button turns boot start on.
        Prefs.bootAutoStart = false
        val activity = launch().get()
        activity.click(R.id.setHomeBtn)
        // With the home role available, the button starts ACTION_REQUEST_ROLE for a result and the
        // status line reports the pending request.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertTrue(Prefs.bootAutoStart)
        assertTrue(activity.text(R.id.homeActionStatus).startsWith("正在申请桌面角色"))
        // The request page needs a caller to answer: only an Activity asks, and for a result.
        val page = ComponentName(TvHome.roleRequestIntent(app)!!.`package` ?: "com.android.permissioncontroller", "RequestRoleActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(page)
        shadowOf(app.packageManager).addIntentFilterForActivity(page, IntentFilter(RoleManager.ACTION_REQUEST_ROLE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        assertEquals(TvHome.OpenResult.ROLE_REQUEST, TvHome.openHomeSettings(activity))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        // A non-negative code means it was started for a result. The same call with the
        // application context returns FAILED.
        assertTrue(request.requestCode >= 0)
        assertEquals(TvHome.OpenResult.FAILED, TvHome.openHomeSettings(app))
    }

    @Test fun setHomeFallsBackToSettingsPageOrHelpDialog() {
        val activity = launch().get()
        // Nothing is registered for the role or the home settings action, so the click falls
        // through to the help dialog.
        activity.click(R.id.setHomeBtn)
        // Nothing resolves: the help dialog explains the manual path.
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("请手动选择桌面"))

        // The component only has to exist on the shadow PackageManager. The filter on
        // ACTION_HOME_SETTINGS with the default category is what lets the next click resolve to it
        // and show the confirming toast.
        val settings = ComponentName("com.android.tv.settings", "com.android.tv.settings.HomeSettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_HOME_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        activity.click(R.id.setHomeBtn)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(latestToast()!!.startsWith("已打开系统桌面设置"))

        // Set true first, so the assertion below proves restore-home turns it off rather than
        // reading a default.
        Prefs.bootAutoStart = true
        // Restore-home clears bootAutoStart, unchecks the switch and opens the same system home
        // settings page.
        activity.click(R.id.restoreHomeBtn)
        assertFalse(Prefs.bootAutoStart)
        assertFalse(activity.findViewById<CompoundButton>(R.id.switchBoot).isChecked)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun diagnosisReindexAndExport() {
        val activity = launch().get()
        // Refresh confirms with a toast and fills the summary, detail and status texts. The detail
        // names the application id com.selroza.player.tv, not the Kotlin package.
        activity.click(R.id.refreshDiagBtn)
        assertEquals("诊断已刷新", latestToast())
        assertTrue(activity.text(R.id.homeDiagSummary).startsWith("系统已把本应用列为桌面候选"))
        assertTrue(activity.text(R.id.homeDiag).contains("应用：com.selroza.player.tv"))
        assertTrue(activity.text(R.id.homeStatus).startsWith("当前默认桌面"))

        activity.click(R.id.reindexBtn)
        assertEquals("重新索引完成：本应用已出现在 HOME 候选列表里", latestToast())

        activity.click(R.id.exportDiagBtn)
        val message = latestToast()!!
        // The file path is taken from the toast as everything after the prefix, so the toast must
        // end with the bare path.
        val file = File(message.substringAfter("已导出到："))
        assertTrue(message, file.readText().contains("静听 TV 桌面诊断"))
    }
}
