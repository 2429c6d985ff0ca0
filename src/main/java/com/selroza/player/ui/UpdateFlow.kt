/*
 * Checks a remote update URL off the main thread and compares the offered version code with the
 * running build. A newer version leads to one of three things: a prompt dialog, reuse of a package
 * already downloaded, or a download with a progress dialog that ends by handing the file to the
 * system installer. autoCheck runs at most once per process in this object's own scope. If the
 * activity cannot show UI, autoCheck keeps the result in pending for flushPending to show later.
 * manualCheck runs in the activity's lifecycle scope, and the checking flag stops overlapping
 * checks.
 */
package com.selroza.player.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selroza.player.BuildConfig
import com.selroza.player.data.AppVersion
import com.selroza.player.data.CheckResult
import com.selroza.player.data.Prefs
import com.selroza.player.data.UpdateChecker
import com.selroza.player.data.UpdateStore

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UpdateFlow {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, and the scope is tied
     * to no activity, so the auto check outlives the screen that started it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set before launching and never reset, so later calls return at once, even while the first
     * fetch is still running.
     */
    private var autoChecked = false
    /**
     * Holds only the latest newer version found while no screen could show it; flushPending clears
     * it.
     */
    internal var pending: AppVersion? = null
    private var checking = false

    fun autoCheck(activity: AppCompatActivity) {
        if (autoChecked) return
        autoChecked = true
        scope.launch {
            // runCatching plus getOrNull turns any fetch failure into null, so the automatic check
            // fails silently, and every non-Update result returns at the next line.
            val result = withContext(Dispatchers.IO) {
                runCatching { UpdateChecker.fetch(Prefs.updateUrl, BuildConfig.VERSION_CODE) }.getOrNull()
            }
            val version = (result as? CheckResult.Update)?.version ?: return@launch
            if (isNewer(version)) {
                if (canShow(activity)) {
                    showDialog(activity, version)
                } else {
                    // Only the version is kept, not the activity, so a later activity can show it
                    // through flushPending.
                    pending = version
                }
            }
        }
    }

    fun flushPending(activity: AppCompatActivity) {
        val version = pending ?: return
        // Cleared before showing so a repeated flush cannot open the dialog twice; isNewer is
        // checked again before showing.
        pending = null
        if (canShow(activity) && isNewer(version)) showDialog(activity, version)
    }

    fun manualCheck(activity: AppCompatActivity) {
        // Set before launching and cleared in the finally below, so a second tap during a running
        // check is ignored.
        if (checking) return
        checking = true
        activity.lifecycleScope.launch {
            // Reset in finally: leaving the screen cancels this coroutine while it waits.
            val result = try {
                withContext(Dispatchers.IO) {
                    runCatching { UpdateChecker.fetch(Prefs.updateUrl, BuildConfig.VERSION_CODE) }
                }
            } finally {
                checking = false
            }
            // The activity may have finished during the fetch; then neither a dialog nor a toast
            // is shown.
            if (!canShow(activity)) return@launch
            val checked = result.getOrNull()
            // An Update whose code is not newer counts as up to date, e.g. server code 41 against
            // build 41. A failed fetch shows its non-blank exception message, and otherwise the
            // generic failure text.
            when {
                checked is CheckResult.Update && isNewer(checked.version) -> showDialog(activity, checked.version)
                checked is CheckResult.UpToDate || checked is CheckResult.Update -> toast(activity, "当前已是最新版本 v${BuildConfig.VERSION_NAME}")
                else -> toast(
                    activity,
                    result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                        ?.let { "检查更新失败：$it" } ?: "检查更新失败，请检查网络或更新地址",
                )
            }
        }
    }

    private fun canShow(activity: AppCompatActivity): Boolean = !activity.isFinishing && !activity.isDestroyed

    /**
     * Strictly greater: server code 42 against build 41 is newer, 41 is not.
     */
    internal fun isNewer(version: AppVersion): Boolean = version.versionCode > BuildConfig.VERSION_CODE

    private fun showDialog(activity: AppCompatActivity, version: AppVersion) {
        if (!canShow(activity)) return
        // 已经下载过同版本的安装包，就无需弹窗——直接用本地那份拉起安装器。
        val local = UpdateStore.ready(activity, version)
        if (local != null) {
            toast(activity, "已找到上次下载好的安装包，直接安装")
            installApk(activity, local)
            return
        }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("发现新版本 v${version.versionName}")
            .setMessage(version.changelog.ifBlank { "包含若干优化与修复" })
            .setPositiveButton("立即更新") { _, _ -> downloadAndInstall(activity, version) }
        // A forced update gets no "later" button and cannot be cancelled, so only the positive
        // button closes it.
        if (!version.force) dialog.setNegativeButton("稍后", null)
        dialog.setCancelable(!version.force).show()
    }

    private fun downloadAndInstall(activity: AppCompatActivity, version: AppVersion) {
        // Starts indeterminate until a progress report with a known total arrives; max 100 matches
        // the percent values set below.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
        }
        val info = TextView(activity).apply {
            textSize = 15f
            setPadding(0, activity.dp(8), 0, 0)
            text = "准备下载…"
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(18), activity.dp(24), activity.dp(6))
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(info, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("正在下载更新 v${version.versionName}")
            .setView(body)
            .setCancelable(false)
            .create()
        dialog.show()

        activity.lifecycleScope.launch {
            runCatching {
                val file = withContext(Dispatchers.IO) {
                    // Views may only be changed on the UI thread, so each progress report is
                    // posted there with runOnUiThread.
                    UpdateChecker.download(activity, version) { p ->
                        activity.runOnUiThread {
                            if (p.total > 0) {
                                bar.isIndeterminate = false
                                bar.progress = p.percent
                                info.text = buildString {
                                    append("已下载 ${formatSize(p.downloaded)} / ${formatSize(p.total)}（${p.percent}%）")
                                    // Shows the retry count only from the second attempt on.
                                    if (p.attempt > 1) append(" · 第 ${p.attempt} 次尝试，已续传")
                                }
                            } else {
                                // 服务器没报总字节数：进度条转为不确定状态，只显示已下载的字节数。
                                bar.isIndeterminate = true
                                info.text = "已下载 ${formatSize(p.downloaded)}，总大小待服务器确认"
                            }
                        }
                    }
                }
                // The progress dialog is closed before the installer starts so it does not stay
                // behind it.
                dialog.dismiss()
                installApk(activity, file)
            }.onFailure { error ->
                // The screen was destroyed: its coroutine is cancelled, which is no failure to show.
                if (error is CancellationException) throw error
                // Any other failure replaces the progress dialog with an error dialog showing the
                // message.
                dialog.dismiss()
                MaterialAlertDialogBuilder(activity)
                    .setTitle("更新失败")
                    .setMessage(error.message ?: "未知错误")
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }
    }

    /**
     * For example, 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.00 MB"; format uses
     * the default locale.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "%.2f MB".format(bytes / 1024.0 / 1024.0)
    }

    private fun installApk(activity: AppCompatActivity, file: File) {
        // Without permission to install packages, this opens the settings page for this app and
        // returns, so the user must start the update again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            toast(activity, "请先允许安装未知应用，再点一次更新")
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            return
        }
        // getUriForFile throws if no FileProvider with this authority covers the file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }

    /**
     * Truncates toward zero: 8 dp at density 2.75 gives 22 px.
     */
    private fun AppCompatActivity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun toast(activity: AppCompatActivity, message: String) {
        // A finishing activity gets no toast.
        if (!activity.isFinishing) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
