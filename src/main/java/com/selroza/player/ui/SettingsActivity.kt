/*
 * Runs the settings screen: it shows the app version, keeps the update URL field in sync with
 * Prefs, and drives the flow that makes this app the TV's default home screen or switches back.
 * Clicking the set-home button asks TvHome for a role-request Intent and launches it through
 * homeRoleRequest. The result callback checks whether the role is actually held, and if not falls
 * back to TvHome.openHomeSettings, whose OpenResult handleHomeResult turns into user guidance.
 * roleLaunchAt carries the launch time from the click to the callback, and most actions end by
 * refreshing the diagnosis panel.
 */
package com.selroza.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selroza.player.BuildConfig
import com.selroza.player.R
import com.selroza.player.data.Prefs
import com.selroza.player.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    // 桌面角色申请：记录发起时刻，回调里按实际是否持有角色判断成败
    private var roleLaunchAt = 0L
    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val homeRoleRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val dur = if (roleLaunchAt == 0L) 0L else (SystemClock.elapsedRealtime() - roleLaunchAt).coerceAtLeast(0)
        // Cleared so a later callback without a fresh launch cannot reuse an old timestamp.
        roleLaunchAt = 0L
        // Success is judged by whether the role is really held, not by resultCode.
        val held = TvHome.isRoleHeld(this)
        TvHome.noteRoleResult(result.resultCode, dur, held)
        actionStatus("授权返回：resultCode=${result.resultCode}，耗时 ${dur}ms")
        if (held) {
            toast("静听 TV 已设为默认桌面")
            refreshHomeState()
        } else {
            // 没拿到角色：取消且不足 400ms 返回视为没弹出授权页，自动改用系统设置页
            TvHome.noteAction("桌面角色申请", "未获得角色，自动改用设置页")
            // RESULT_CANCELED after 250 ms takes the first message, and after 1500 ms the second.
            // A callback with no recorded launch has dur 0, so a cancel in that case also takes
            // the first message.
            actionStatus(
                if (result.resultCode == RESULT_CANCELED && dur < 400)
                    "系统没有弹出授权页（${dur}ms 直接返回取消），改用系统设置页"
                else "没有授予桌面角色，改用系统设置页"
            )
            // skipRole = true so the fallback does not start another role request.
            handleHomeResult(TvHome.openHomeSettings(this, skipRole = true, clearLog = false))
        }
        refreshDiagnosis()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hideSystemBars()

        binding.versionValue.text = "v${BuildConfig.VERSION_NAME}（versionCode ${BuildConfig.VERSION_CODE}）"

        // The view is looked up with a nullable type, so if the layout lacks it the URL handling
        // is silently skipped.
        findViewById<EditText?>(R.id.updateUrlInput)?.setText(Prefs.updateUrl)
        binding.backBtn.setOnClickListener { finish() }
        binding.checkBtn.setOnClickListener {
            findViewById<EditText?>(R.id.updateUrlInput)?.let { input ->
                Prefs.updateUrl = input.text?.toString().orEmpty()
                // Writes the value back from Prefs so the field shows what Prefs returns, not just
                // the raw typed text.
                input.setText(Prefs.updateUrl)
            }
            // The URL is saved first so the manual check reads the edited value.
            UpdateFlow.manualCheck(this)
        }
        bindTvHome()
    }

    private fun bindTvHome() {
        // Without the switch, none of the home-screen buttons below are wired.
        val sw = findViewById<CompoundButton?>(R.id.switchBoot) ?: return

        // 开机自启开关
        sw.isChecked = Prefs.bootAutoStart
        // The listener is attached after the initial isChecked assignment, so loading the saved
        // value does not write it back.
        sw.setOnCheckedChangeListener { _, on -> Prefs.bootAutoStart = on }

        // 设为默认桌面：先申请角色，拿不到再打开设置页
        findViewById<View?>(R.id.setHomeBtn)?.setOnClickListener {
            TvHome.noteClick("设为默认桌面")
            actionStatus("已收到确认键，正在申请桌面角色…")
            // Becoming the home app turns boot auto-start on; both Prefs and the switch are
            // updated so they agree.
            Prefs.bootAutoStart = true
            sw.isChecked = true
            val req = TvHome.roleRequestIntent(this)
            if (req != null) {
                val note = TvHome.resolveNote(this, req)
                TvHome.noteAction("桌面角色申请", note)
                actionStatus("正在申请桌面角色…（$note）")
                // Stamped just before launch so the callback can measure how long the system
                // screen stayed open.
                roleLaunchAt = SystemClock.elapsedRealtime()
                try {
                    homeRoleRequest.launch(req)
                } catch (e: Exception) {
                    TvHome.noteAction("授权弹窗启动异常", "${e.javaClass.simpleName}：${e.message}")
                    actionStatus("授权弹窗启动异常：${e.javaClass.simpleName}")
                    handleHomeResult(TvHome.openHomeSettings(this, skipRole = true, clearLog = false))
                }
            } else {
                val why = TvHome.roleUnavailableReason(this)
                TvHome.noteAction("桌面角色申请", "拿不到角色申请 Intent：$why")
                actionStatus("无法申请桌面角色：$why，改用系统设置页")
                // Unlike the other fallbacks, this call does not pass skipRole = true.
                handleHomeResult(TvHome.openHomeSettings(this, clearLog = false))
            }
            // This runs right after launching, before the user answers; the result callback
            // refreshes again afterwards.
            refreshDiagnosis()
        }

        // 恢复电视原桌面：关闭开机自启并打开系统桌面设置
        findViewById<View?>(R.id.restoreHomeBtn)?.setOnClickListener {
            TvHome.noteClick("恢复电视原桌面")
            actionStatus("已收到确认键，正在打开系统桌面设置…")
            Prefs.bootAutoStart = false
            sw.isChecked = false
            // In the else branch, ROLE_REQUEST and ROLE_HELD both end with the message that this
            // app is still the default home.
            when (TvHome.openHomeSettings(this, skipRole = true, clearLog = false)) {
                TvHome.OpenResult.CHOOSER -> toast(
                    "已关闭开机自启，请在弹框里选择原来的桌面（如 ${otherHomeNames()}）"
                )
                TvHome.OpenResult.HOME_SETTINGS, TvHome.OpenResult.DEFAULT_APPS,
                TvHome.OpenResult.MANAGE_APPS -> toast(
                    "已关闭开机自启，请在系统设置里选择原来的桌面；若没有跳转，按遥控器 Home 键，在弹框里选择"
                )
                TvHome.OpenResult.FAILED -> showHomeHelpDialog("请手动切回原桌面", "原桌面")
                else -> toast("静听 TV 仍是默认桌面，请到系统设置里换回原桌面")
            }
            refreshDiagnosis()
        }

        findViewById<View?>(R.id.refreshDiagBtn)?.setOnClickListener {
            TvHome.noteAction("刷新诊断", "按钮点击已收到")
            refreshDiagnosis()
            toast("诊断已刷新")
        }

        findViewById<View?>(R.id.reindexBtn)?.setOnClickListener {
            TvHome.noteAction("重新索引桌面入口", "按钮点击已收到")
            // The returned text is both logged and shown as the toast.
            val r = TvHome.reindexHomeEntry(this)
            TvHome.noteAction("重新索引结果", r)
            refreshDiagnosis()
            toast(r)
        }

        findViewById<View?>(R.id.exportDiagBtn)?.setOnClickListener {
            TvHome.noteAction("导出诊断到文件", "按钮点击已收到")
            refreshDiagnosis() // 先刷新诊断显示
            // The exported text comes from its own reportText call rather than from the panel's
            // current contents.
            val r = TvHome.exportReport(this, TvHome.reportText(this))
            toast(r.message)
        }
    }

    private fun actionStatus(text: String) {
        // Does nothing when the layout has no status view.
        val tv = findViewById<TextView?>(R.id.homeActionStatus) ?: return
        tv.text = text
        tv.visibility = View.VISIBLE
    }

    /**
     * Maps each OpenResult to a toast, or to the help dialog on FAILED, then refreshes the
     * diagnosis.
     */
    private fun handleHomeResult(r: TvHome.OpenResult) {
        when (r) {
            TvHome.OpenResult.CHOOSER -> toast("请在弹框里选择「静听 TV」作为桌面")
            TvHome.OpenResult.HOME_SETTINGS, TvHome.OpenResult.DEFAULT_APPS,
            TvHome.OpenResult.MANAGE_APPS ->
                toast("已打开系统桌面设置，请选择「静听 TV」；若没有跳转，按遥控器 Home 键，在弹框里选择静听 TV")
            TvHome.OpenResult.FAILED -> showHomeHelpDialog("请手动选择桌面", "原桌面")
            TvHome.OpenResult.ROLE_REQUEST ->
                toast("请在系统弹窗里选择「静听 TV」并允许作为桌面")
            TvHome.OpenResult.ROLE_HELD -> toast("静听 TV 已经是默认桌面")
        }
        refreshDiagnosis()
    }

    /** 刷新诊断详情和汇总行 */
    private fun refreshDiagnosis() {
        val tv = findViewById<TextView?>(R.id.homeDiag) ?: return
        val summary = findViewById<TextView?>(R.id.homeDiagSummary)
        // A single diagnose result feeds both the summary and the detail text, so they describe
        // the same snapshot.
        val d = TvHome.diagnose(this)
        summary?.text = TvHome.summaryLine(this, d)
        tv.text = TvHome.reportText(this, d)
    }

    /** 无法弹出桌面选择 / 设置页时的手动操作帮助对话框 */
    private fun showHomeHelpDialog(title: String, nameHint: String) {
        val others = TvHome.otherHomes(this)
        // Each pair is shown as its second element followed by its first in parentheses; with no
        // entries the extra paragraph is left out.
        val listing = if (others.isEmpty()) ""
        else "\n\n系统里的其它$nameHint：" + others.joinToString("、") { "${it.second}（${it.first}）" }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(
                "这台电视没有可直接打开的桌面设置页，请手动操作：\n" +
                    "1. 设置 → 应用 → 默认应用 → 主屏幕（桌面）→ 选「静听 TV」；\n" +
                    "2. 华为 / 鸿蒙 4.2 若没有「主屏幕」这一项，改试 设置 → 系统 → 桌面（默认桌面），" +
                    "或 设置 → 应用 → 默认应用；\n" +
                    "3. 也可以按遥控器 Home 键，等系统弹出桌面列表后选择「静听 TV」。" + listing
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun otherHomeNames(): String {
        val others = TvHome.otherHomes(this)
        // Falls back to a generic name when no other home apps are listed.
        return if (others.isEmpty()) "系统原桌面" else others.joinToString("、") { it.second }
    }

    override fun onResume() {
        super.onResume()
        // Rerun on resume so returning from the system settings or role screen shows the current
        // default home.
        refreshHomeState()
        refreshDiagnosis()
    }

    private fun refreshHomeState() {
        val status = findViewById<TextView?>(R.id.homeStatus) ?: return
        val hint = findViewById<TextView?>(R.id.homeHint)
        val others = TvHome.otherHomes(this)
        // The status line only reports whether this app is the default; the other home apps are
        // listed in the hint.
        status.text = if (TvHome.isDefault(this)) "当前默认桌面：静听 TV"
        else "当前默认桌面：系统原桌面（可在下面切换）"
        hint?.text = buildString {
            append("手动路径（鸿蒙 4.2 / 华为智慧屏）：设置 → 应用 → 默认应用 → 主屏幕（桌面）→ 选「静听 TV」；" +
                    "若没有这一项，再试 设置 → 系统 → 桌面（默认桌面），或按遥控器 Home 键在弹框里选择。\n" +
                    "Android 10 及以上会拦截后台启动；想稳定开机进入，请把本应用设为默认桌面，并在系统的「自启动管理」里允许静听 TV。")
            if (others.isNotEmpty()) {
                append("\n系统里的其它桌面：")
                append(others.joinToString("、") { "${it.second}（${it.first}）" })
            }
        }
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onPause() {
        // Saving on pause keeps URL edits even when the check button was never pressed.
        findViewById<EditText?>(R.id.updateUrlInput)?.let { input ->
            Prefs.updateUrl = input.text?.toString().orEmpty()
        }
        super.onPause()
    }

    private fun hideSystemBars() {
        // Draws behind the system bars, then hides them; a swipe shows them again only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, binding.root)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever the window regains focus, since dialogs or system screens
        // can leave them visible.
        if (hasFocus) hideSystemBars()
    }
}
