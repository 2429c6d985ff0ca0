/*
 * Reports and changes whether the app is the device's home launcher. It asks PackageManager which
 * activities handle the HOME intent and which is preferred, and on Android 10+ asks RoleManager
 * about the home role. openHomeSettings tries a ladder of options in order: the role request, then
 * three system settings pages, then a HOME chooser. Each step is written to one shared in-memory
 * attempt log through logAttempt, and noteClick, markRoleAttempt and openHomeSettings (when
 * clearLog is true) empty that log first. diagnose collects one snapshot into Diagnosis, which
 * summaryLine and reportText turn into text and exportReport saves as a file.
 */
package com.selroza.player.ui

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import com.selroza.player.BuildConfig

/**
 * TV 桌面（HOME launcher）相关操作：
 *  - [isDefault]：本应用是否已被系统设为主屏幕
 *  - [otherHomes]：设备上除本应用外还有哪些桌面（列出名称供提示）
 *  - [openHomeSettings]：逐个候选路径尝试打开系统桌面设置页
 *  - [diagnose] / [reportText]：把系统为何不把应用列为候选的原因说清楚，便于排查
 */
object TvHome {

    private const val TAG = "TvHome"
    /**
     * Request code that tryStart passes to startActivityForResult for the role request, so the
     * hosting Activity's result callback receives this value for that request.
     */
    private const val ROLE_REQUEST_CODE = 1

    /**
     * Builds a new Intent on each call. The chooser path adds FLAG_ACTIVITY_NEW_TASK to what it
     * gets, so a shared instance would carry that flag into later queries.
     */
    private fun homeIntent(): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /** 本应用的主入口组件。 */
    private fun selfComponent(context: Context): ComponentName =
        ComponentName(context, MainActivity::class.java)

    /**
     * 本应用是否已是当前系统默认桌面。
     *
     * 策略：优先看 [PackageManager.getPreferredActivities] 里系统为 HOME 意图
     * 记录的首选 Activity；查不到时再退化为「带 DEFAULT 的 HOME 候选仅本应用一个」。
     */
    fun isDefault(context: Context): Boolean {
        // getPreferredActivities fills these two lists in step, so the index of a matching filter
        // picks the component at the same index.
        val filters = mutableListOf<IntentFilter>()
        val homeComponents = mutableListOf<ComponentName>()
        // If the call throws, both lists stay empty, idx becomes -1, and the method falls through
        // to the candidate count below.
        runCatching {
            context.packageManager.getPreferredActivities(filters, homeComponents, null)
        }
        val idx = filters.indexOfFirst {
            it.hasAction(Intent.ACTION_MAIN) && it.hasCategory(Intent.CATEGORY_HOME)
        }
        // This range check covers idx == -1 (no HOME filter was recorded) and also a component
        // list shorter than the filter list.
        if (idx in 0 until homeComponents.size) {
            return homeComponents[idx].packageName == context.packageName
        }
        // 退化路径：HOME 候选去重后只剩本应用时视为默认桌面
        val pm = context.packageManager
        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category. Example: if
        // the results are [launcherA, launcherA, self], distinct gives two packages and the answer
        // is false; only [self] gives true.
        val candidates = pm.queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()
        return candidates.size == 1 && candidates.first() == context.packageName
    }

    /** 设备上除本应用外的其它桌面 (包名, 应用名)。 */
    fun otherHomes(context: Context): List<Pair<String, String>> {
        val pm = context.packageManager
        // Removes the app's own package before distinctBy, so the first activity listed for each
        // other package is the one kept.
        return pm.queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it.activityInfo }
            .filterNot { it.packageName == context.packageName }
            .distinctBy { it.packageName }
            .map { a ->
                val label = runCatching { a.loadLabel(pm).toString() }.getOrDefault("")
                // If the label fails to load or is blank, the package name is used, so the second
                // value is never empty.
                a.packageName to label.ifBlank { a.packageName }
            }
    }

    /**
     * 构造「申请系统默认桌面角色」的 Intent（仅 Android 10+），由系统弹出授权框。
     * 系统不支持（低于 Q）、没有桌面角色、本应用已持有桌面角色或查询出错时返回 null。
     */
    fun roleRequestIntent(context: Context): Intent? {
        // Every null below means there is no dialog to show. Callers cannot tell these cases apart
        // from the null alone, and roleUnavailableReason runs the same checks to explain which one
        // applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val rm = context.getSystemService(RoleManager::class.java) ?: return null
            if (!rm.isRoleAvailable(RoleManager.ROLE_HOME)) return null
            // When the role is already held, there is nothing to request, so the result is null
            // rather than an intent.
            if (rm.isRoleHeld(RoleManager.ROLE_HOME)) return null
            rm.createRequestRoleIntent(RoleManager.ROLE_HOME)
        } catch (e: Exception) {
            // Any exception from the role service is logged and turned into null instead of
            // reaching the caller.
            Log.w(TAG, "role intent failed", e)
            null
        }
    }

    /** 本应用是否已被系统授予「桌面」角色（Android 10+；低版本无此机制视为 false）。 */
    fun isRoleHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // A missing RoleManager service and a throwing call both count as not held.
        return runCatching {
            context.getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_HOME) == true
        }.getOrDefault(false)
    }

    // ---- 排查辅助：角色申请流程的逐步记录与结论诊断 ----

    private val attemptLog = mutableListOf<String>()

    /** 「上次点击」的时间戳，用于排查按钮失效（无任何反馈时可确认点击有没有收到）。 */
    private var lastClickAt: Long = 0L

    /**
     * Returns a copy taken under the object's lock, so a caller can iterate it while other threads
     * keep appending.
     */
    @Synchronized
    fun attempts(): List<String> = attemptLog.toList()

    /** 「上次点击」的时刻与距今秒数；从未点击时返回提示文字。 */
    @Synchronized
    fun lastClickText(): String {
        // Zero is the marker for "never clicked", because noteClick always stores a real current
        // time.
        if (lastClickAt == 0L) return "尚未点击"
        val fmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
        // The clamp stops a clock that moved backwards from showing negative seconds. Example: a
        // click at 12:00:05 read at 12:00:35 prints "12:00:05（30 秒前）".
        val secondsAgo = ((System.currentTimeMillis() - lastClickAt) / 1000).coerceAtLeast(0)
        return "${fmt.format(java.util.Date(lastClickAt))}（${secondsAgo} 秒前）"
    }

    /**
     * 记录一次按钮点击收到的时间。每次新的「设为默认桌面」操作开始时清掉上一次
     * 的步骤记录，让诊断始终只反映「最近一次点击」的完整流程。
     */
    @Synchronized
    fun noteClick(label: String) {
        // Clears the log before storing the time, so the report only shows steps that followed
        // this click.
        attemptLog.clear()
        lastClickAt = System.currentTimeMillis()
        logAttempt(label, "按钮点击已收到，开始处理")
    }

    /**
     * 记录桌面角色申请的起点：先清掉上一次的步骤记录，再写入本次结果。
     */
    fun markRoleAttempt(outcome: String) {
        // Clears under the object's lock. logAttempt then takes the same monitor on its own.
        synchronized(this) { attemptLog.clear() }
        logAttempt("桌面角色请求", outcome)
    }

    /** 记录「设为默认桌面」降级阶梯里每一步的实际结果。 */
    @Synchronized
    fun noteAction(label: String, outcome: String) {
        // Appends without clearing, so each step of the ladder adds to the flow that the last
        // clear started.
        logAttempt(label, outcome)
    }

    @Synchronized
    private fun logAttempt(label: String, outcome: String) {
        attemptLog.add("$label：$outcome")
        Log.i(TAG, "$label: $outcome")
    }

    /**
     * 角色申请返回结果时的补充记录：结果代码与耗时。
     * 很快（不到 400ms）就返回 RESULT_CANCELED 说明系统没有弹窗，
     * 即没有可承接角色申请的页面。
     */
    @Synchronized
    fun noteRoleResult(resultCode: Int, elapsedMs: Long, roleHeld: Boolean) {
        // The labels include the numeric values of the Activity constants, so the log shows the
        // raw code as well.
        val code = when (resultCode) {
            Activity.RESULT_OK -> "RESULT_OK(-1)"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED(0)"
            else -> "resultCode=$resultCode"
        }
        // roleHeld is checked first, so a held role wins whatever the code is. Example:
        // RESULT_CANCELED after 150 ms is logged as "no dialog shown", and RESULT_CANCELED after
        // 3000 ms as "cancelled by the user".
        val verdict = when {
            roleHeld -> "已授予桌面角色，$code，耗时 ${elapsedMs}ms"
            resultCode == Activity.RESULT_CANCELED && elapsedMs < 400 ->
                "$code，耗时仅 ${elapsedMs}ms：系统没弹窗就直接返回取消，说明没有承接角色申请的页面"
            resultCode == Activity.RESULT_CANCELED ->
                "$code，耗时 ${elapsedMs}ms：弹窗已出现，被用户取消"
            else -> "$code，耗时 ${elapsedMs}ms：返回成功但未持有角色"
        }
        logAttempt("桌面角色申请结果", verdict)
    }

    /** 系统为何无法申请角色的一句话原因。 */
    fun roleUnavailableReason(context: Context): String {
        // Runs the same checks as roleRequestIntent, in the same order. "未知原因" is returned when
        // the role is available and not held, which is the case where a null can only come from an
        // exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "系统低于 Android 10"
        val rm = runCatching { context.getSystemService(RoleManager::class.java) }.getOrNull()
            ?: return "系统没有 RoleManager 服务"
        return runCatching {
            when {
                !rm.isRoleAvailable(RoleManager.ROLE_HOME) -> "系统未提供桌面角色（ROLE_HOME 不可用）"
                rm.isRoleHeld(RoleManager.ROLE_HOME) -> "已持有桌面角色"
                else -> "未知原因"
            }
        }.getOrElse { "查询角色失败：${it.javaClass.simpleName}" }
    }

    /**
     * 触发桌面选择/设置。返回实际走通的路径描述，供 UI 给出反馈；
     *  - [OpenResult.ROLE_REQUEST]：系统「设为默认桌面」授权弹窗已拉起
     *  - [OpenResult.ROLE_HELD]：本应用已持有桌面角色
     *  - [OpenResult.HOME_SETTINGS] / [OpenResult.DEFAULT_APPS] / [OpenResult.MANAGE_APPS]：
     *    对应系统设置页已打开
     *  - [OpenResult.CHOOSER]：直接弹出「系统选择桌面」隐式 chooser
     *  - [OpenResult.FAILED]：所有候选都起不来
     *
     * [skipRole] 为 true 时跳过角色申请，直接走设置页；[clearLog] 为 true 时先清掉上一次的步骤记录。
     */
    fun openHomeSettings(context: Context, skipRole: Boolean = false, clearLog: Boolean = true): OpenResult {
        // Passing clearLog = false lets a caller keep earlier entries, such as the one from
        // noteClick, and add this flow after them.
        if (clearLog) {
            synchronized(this) { attemptLog.clear() }
        }
        // 1) 系统「设为默认桌面」角色申请（Android 10+）
        if (!skipRole && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Any exception in the role step is only logged. Control then falls through to the
            // settings pages.
            try {
                val rm = context.getSystemService(RoleManager::class.java)
                if (rm == null) {
                    logAttempt("桌面角色请求", "系统没有 RoleManager 服务，跳过")
                } else if (!rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    logAttempt("桌面角色请求", "系统未提供 ROLE_HOME，跳过")
                } else if (rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    logAttempt("桌面角色请求", "已持有桌面角色")
                    // Returns without opening anything, because there is nothing left to grant.
                    return OpenResult.ROLE_HELD
                } else {
                    val intent = rm.createRequestRoleIntent(RoleManager.ROLE_HOME)
                    // Resolved before starting, so the log names the page that would handle the
                    // request even when the start fails.
                    val resolve = resolveNote(context, intent)
                    Log.i(TAG, "ROLE_HOME request target: $resolve")
                    // The request page serves only a caller it can name, which an Activity's
                    // startActivityForResult gives; started any other way it closes at once, so
                    // other contexts go to the settings pages below. Resolving first keeps a
                    // missing target from ever reaching the start. A resolvable intent that still
                    // throws on start falls through to the settings pages too.
                    lastStartError = ""
                    // Short-circuit order matters: tryStart runs only for an Activity with a
                    // resolvable intent, so a missing target is never started.
                    if (context is Activity && canResolve(context, intent) && tryStart(context, intent, forResult = true)) {
                        logAttempt("桌面角色请求", "已打开系统授权弹窗（$resolve）")
                        return OpenResult.ROLE_REQUEST
                    }
                    logAttempt("桌面角色请求",
                        "授权弹窗不可用（$resolve${lastStartError.takeIf { it.isNotEmpty() }?.let { "；启动异常：$it" } ?: ""}）")
                }
            } catch (e: Exception) {
                logAttempt("桌面角色请求", "异常 ${e.javaClass.simpleName}：${e.message}")
            }
        } else if (skipRole) {
            logAttempt("桌面角色请求", "跳过角色申请，直接走设置页兜底")
        } else {
            logAttempt("桌面角色请求", "系统版本低于 Android 10，跳过")
        }

        // 2) 各候选系统设置页
        val candidates = listOf(
            Settings.ACTION_HOME_SETTINGS to OpenResult.HOME_SETTINGS,
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS to OpenResult.DEFAULT_APPS,
            Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS to OpenResult.MANAGE_APPS,
        )
        // Ordered from most specific to most general. The first page that both resolves and starts
        // decides the result.
        for ((action, result) in candidates) {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the page.
            val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resolve = resolveNote(context, intent)
            if (!canResolve(context, intent)) {
                logAttempt(actionName(action), "不存在（$resolve）")
                continue
            }
            if (tryStart(context, intent)) {
                logAttempt(actionName(action), "已打开（$resolve）")
                return result
            }
            // lastStartError is read right after the failed tryStart, so it holds that call's
            // exception.
            logAttempt(actionName(action), "启动异常：$lastStartError")
        }

        // 3) 隐式 HOME：用「系统选择桌面」chooser，由系统出面弹框引导
        val chooser = Intent.createChooser(homeIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "选择桌面")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val resolve = resolveNote(context, chooser)
        // Reset so an error left over from a settings page is not reported against the chooser.
        lastStartError = ""
        if (canResolve(context, chooser) && tryStart(context, chooser)) {
            logAttempt("隐式 HOME 选择器", "已唤起系统选择桌面弹框（$resolve）")
            return OpenResult.CHOOSER
        }
        logAttempt("隐式 HOME 选择器",
            "无法唤起（$resolve${lastStartError.takeIf { it.isNotEmpty() }?.let { "；启动异常：$it" } ?: ""}）")
        Log.w(TAG, "no way to open home settings on this rom")
        // Reached only after the role step, all three settings pages and the chooser have each
        // failed or been skipped.
        return OpenResult.FAILED
    }

    /** 设为默认桌面的实际路径。 */
    enum class OpenResult { ROLE_REQUEST, ROLE_HELD, HOME_SETTINGS, DEFAULT_APPS, MANAGE_APPS, CHOOSER, FAILED }

    /** 桌面被系统列为候选的判定结果，供 UI 展示与导出报告。 */
    data class Diagnosis(
        val packageName: String,
        /** 系统视角的 HOME 候选列表，每项为「应用名（包名）」。 */
        val candidates: List<String>,
        /** 本应用是否在候选列表里（false 时系统无法把它当默认桌面设） */
        val selfInCandidates: Boolean,
        /** 本应用是否出现在「不带 DEFAULT 限制」的 HOME 处理者列表里（最宽一档） */
        val selfInHomeHandlers: Boolean,
        /** 系统当前默认桌面包名；查不到时为空串 */
        val defaultHome: String,
        /** 系统是否提供桌面角色（null=低于 Android 10 不支持角色机制） */
        val roleAvailable: Boolean?,
        val roleHeld: Boolean?,
        /** 桌面入口组件的启用状态描述（启用/禁用/默认）。 */
        val componentState: String,
        /** MainActivity 的 exported 标记 */
        val selfExported: Boolean,
        /** MainActivity 的 ActivityInfo.enabled */
        val selfEnabled: Boolean,
        /** 不在候选列表里时的可能原因（一行描述）。 */
        val reason: String?,
        /** 桌面角色申请页由谁承接，或无法申请的原因。 */
        val roleRequestTarget: String,
    )

    /** 查询一次桌面系统判定。 */
    fun diagnose(context: Context): Diagnosis {
        val pm = context.packageManager
        val self = context.packageName
        /**
         * A failed query becomes an empty list, which makes the matching selfIn… flag false.
         */
        val homeQuery = runCatching {
            pm.queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        }.getOrDefault(emptyList())
        /**
         * Flags 0 also returns activities without the DEFAULT category. Comparing this with
         * homeQuery is how a missing DEFAULT category is detected.
         */
        val noDefaultQuery = runCatching {
            pm.queryIntentActivities(homeIntent(), 0)
        }.getOrDefault(emptyList())
        val candidates = homeQuery
            .mapNotNull { it.activityInfo }
            .distinctBy { it.packageName }
            .map { a ->
                val label = runCatching { a.loadLabel(pm).toString() }.getOrDefault("")
                "${label.ifBlank { a.packageName }}（${a.packageName}）"
            }
        /**
         * Both checks use the raw results, before the label mapping and de-duplication applied to
         * candidates.
         */
        val selfInCandidates = homeQuery.any { it.activityInfo?.packageName == self }
        val selfInHomeHandlers = noDefaultQuery.any { it.activityInfo?.packageName == self }
        /**
         * When several launchers match and none is preferred, resolveActivity may return the
         * system's resolver activity, so this can name a package that is not a launcher. An empty
         * string means the lookup failed or found nothing.
         */
        val defaultHome = runCatching {
            pm.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
        }.getOrNull().orEmpty()
        /**
         * Null only below Android 10, which summaryLine and reportText print as such. An absent
         * RoleManager or a throwing call counts as not available.
         */
        val roleAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                context.getSystemService(RoleManager::class.java)
                    ?.isRoleAvailable(RoleManager.ROLE_HOME) == true
            }.getOrDefault(false)
        } else null
        /**
         * Unlike roleAvailable, a missing service or a throwing call gives null here, not false.
         * summaryLine and reportText treat null the same as not held.
         */
        val roleHeld = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                context.getSystemService(RoleManager::class.java)
                    ?.isRoleHeld(RoleManager.ROLE_HOME)
            }.getOrNull()
        } else null
        val mainComponent = selfComponent(context)
        /**
         * If the call fails, the DEFAULT state is assumed, which shows the manifest's enabled flag
         * instead.
         */
        val mainState = runCatching { pm.getComponentEnabledSetting(mainComponent) }.getOrDefault(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
        /**
         * A failed lookup leaves mainInfo null, and that is the first case reason checks.
         */
        val mainInfo = runCatching { pm.getActivityInfo(mainComponent, 0) }.getOrNull()
        val componentState = when (mainState) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> "已启用"
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> "已禁用"
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> "被用户禁用"
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> "首次使用前禁用"
            else -> "默认（随清单，enabled=${mainInfo?.enabled == true}）"
        }
        val selfExported = mainInfo?.exported == true
        val selfEnabled = mainInfo?.enabled == true

        /**
         * The first matching case wins. Example: a component that is both disabled and not
         * exported is reported as disabled. If the app appears in both HOME queries, reason is
         * null.
         */
        val reason = when {
            mainInfo == null -> "安装包里找不到 MainActivity，安装不完整"
            mainState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                mainState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ->
                "桌面入口组件被禁用（$componentState）"
            !selfEnabled -> "桌面入口组件被禁用（ActivityInfo.enabled=false）"
            !selfExported -> "MainActivity 的 exported=false，系统无法把它当作桌面启动"
            selfInHomeHandlers && !selfInCandidates ->
                "有 MAIN+HOME 但缺少 DEFAULT 类别，系统不会把它列为可选桌面"
            !selfInHomeHandlers ->
                "系统 HOME 查询里没有本应用：清单缺少 MAIN+HOME 过滤，或 PackageManager 未重新索引"
            else -> null
        }
        /**
         * roleHeld is checked before roleAvailable. The last branch calls roleRequestIntent, which
         * queries RoleManager again.
         */
        val roleRequestTarget = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "系统低于 Android 10，无角色申请"
            roleHeld == true -> "已持有桌面角色，无需申请"
            roleAvailable != true -> "系统未提供 ROLE_HOME，无法申请"
            else -> roleRequestIntent(context)?.let { resolveNote(context, it) }
                ?: "createRequestRoleIntent 返回空"
        }
        /**
         * Arguments are positional and must follow the order of the Diagnosis constructor.
         */
        return Diagnosis(self, candidates, selfInCandidates, selfInHomeHandlers, defaultHome, roleAvailable, roleHeld,
            componentState, selfExported, selfEnabled, reason, roleRequestTarget)
    }

    /**
     * 先禁用再启用桌面入口组件，促使 PackageManager 重新索引，
     * 然后检查本应用是否已出现在 HOME 候选里。返回操作结果描述。
     */
    fun reindexHomeEntry(context: Context): String {
        val pm = context.packageManager
        val mainComponent = selfComponent(context)
        return try {
            // Disabling and then enabling with DONT_KILL_APP keeps the process alive. Afterwards
            // the state is explicitly ENABLED, not DEFAULT, so diagnose then shows "已启用".
            pm.setComponentEnabledSetting(
                mainComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
            pm.setComponentEnabledSetting(
                mainComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // A failed query counts as not listed.
            val inList = runCatching {
                pm.queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
                    .any { it.activityInfo?.packageName == context.packageName }
            }.getOrDefault(false)
            if (inList) "重新索引完成：本应用已出现在 HOME 候选列表里" else "重新索引后仍未出现：请重启电视，或确认系统允许第三方桌面"
        } catch (e: Exception) {
            "重新索引失败：${e.javaClass.simpleName}：${e.message}"
        }
    }

    /**
     * Empty means the most recent tryStart succeeded, or none was tried since it was cleared
     * before a step that reports it.
     */
    private var lastStartError: String = ""

    /** 把 Intent 的解析结果转成一句话描述，精确到「系统哪一个页面会承接它」。 */
    fun resolveNote(context: Context, intent: Intent): String =
        try {
            // shortClassName drops the package prefix when the class lives inside the package,
            // giving text like "pkg/.Cls".
            val component = intent.resolveActivity(context.packageManager)
            if (component == null) "resolveActivity 为空（没有系统页面承接 ${intent.action}）"
            else "可解析：${component.packageName}/${component.shortClassName}"
        } catch (e: Exception) {
            "resolveActivity 异常：${e.javaClass.simpleName}"
        }

    /** 一句话摘要：候选状态、角色状态与当前默认桌面。 */
    fun summaryLine(context: Context, d: Diagnosis): String {
        // Joins three parts with semicolons. Each part reads only the Diagnosis, except the
        // default-home check, which compares with the context's package.
        val listed = if (d.selfInCandidates) "系统已把本应用列为桌面候选"
            else "系统未把本应用列为桌面候选"
        // roleAvailable is checked before roleHeld, so an unavailable role is never reported as
        // held.
        val role = when {
            d.roleAvailable == null -> "RoleManager 不可用（Android 9 及以下系统）"
            d.roleAvailable == false -> "RoleManager 不可用（系统未提供桌面角色）"
            d.roleHeld == true -> "RoleManager 可用，已持有桌面角色"
            else -> "RoleManager 可用，未持有桌面角色"
        }
        // A blank defaultHome is printed as "未确定" rather than as an empty name.
        val current = when {
            d.defaultHome == context.packageName -> "当前默认桌面是本应用"
            else -> "当前默认桌面：${d.defaultHome.ifBlank { "未确定" }}"
        }
        return "$listed；$role；$current。"
    }

    /** 面向人读的诊断报告。 */
    fun reportText(context: Context, d: Diagnosis = diagnose(context)): String {
        // The default argument runs diagnose, so a caller that already holds a Diagnosis can pass
        // it in and avoid a second round of queries.
        val sb = StringBuilder()
        sb.appendLine("静听 TV 桌面诊断")
        // The timestamp uses the device's default time zone.
        sb.appendLine("生成时间：${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())}")
        sb.appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL}（${Build.DEVICE}）")
        sb.appendLine("系统：Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}，${Build.DISPLAY}）")
        sb.appendLine("应用：${d.packageName} v${BuildConfig.VERSION_NAME}（versionCode ${BuildConfig.VERSION_CODE}）")
        sb.appendLine("结论：${summaryLine(context, d)}").appendLine()
        // Both branches print the total count. Only the listed or not-listed wording changes.
        sb.appendLine("HOME 候选（MATCH_DEFAULT_ONLY）：${if (d.selfInCandidates) "已列出，系统共 ${d.candidates.size} 个" else "未列出，系统共 ${d.candidates.size} 个"}")
        d.candidates.forEach { sb.appendLine("· $it") }
        if (d.candidates.isEmpty()) sb.appendLine("· （系统没有返回任何桌面应用）")
        sb.appendLine("不带 DEFAULT 限制的 HOME 处理者：${if (d.selfInHomeHandlers) "包含本应用" else "不包含本应用"}")
        sb.appendLine("当前默认桌面：${d.defaultHome.ifBlank { "未确定" }}")
        sb.appendLine("桌面入口组件：${d.componentState}，exported=${d.selfExported}，enabled=${d.selfEnabled}")
        sb.append("RoleManager：")
        sb.appendLine(
            when {
                d.roleAvailable == null -> "系统低于 Android 10，不支持"
                d.roleAvailable == false -> "不可用（系统未提供 ROLE_HOME）"
                d.roleHeld == true -> "可用，已持有桌面角色"
                else -> "可用，未持有桌面角色"
            }
        )
        // Taken once, so the empty check and the loop below see the same entries.
        val attempts = attempts()
        sb.appendLine("ROLE_HOME 申请页：${d.roleRequestTarget}")
        sb.appendLine("最近一次按钮点击：${lastClickText()}")
        sb.appendLine("最近一次「设为默认桌面」的尝试：")
        // The log lives only in memory, so it is also empty after the process restarts.
        if (attempts.isEmpty()) sb.appendLine("· （还没有点过，或应用重启后记录已清空）")
        attempts.forEach { sb.appendLine("· $it") }
        if (d.reason != null) sb.appendLine().appendLine("未列为候选的原因：${d.reason}")
        sb.appendLine().append("其它桌面：")
        // Queried again at report time, so this list can differ from d.candidates when d was built
        // earlier.
        val others = otherHomes(context)
        // When there are entries, starts a new line and prints one item per line.
        if (others.isEmpty()) sb.appendLine("无") else sb.appendLine().append(others.joinToString("\n") { "· ${it.second}（${it.first}）" }).appendLine()
        return sb.toString()
    }

    /** 导出结果：是否成功，以及给用户看的结果描述。 */
    data class ExportResult(val success: Boolean, val message: String)

    /** 导出诊断报告：Android 10+ 优先经 MediaStore 写入公共「下载」目录，失败时写入应用目录。 */
    fun exportReport(context: Context, text: String): ExportResult {
        /**
         * The name has one-second precision. On the file path, a second export within the same
         * second overwrites the earlier file, because writeText replaces the content.
         */
        val name = "selroza-tv-diag-" +
            java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(java.util.Date()) + ".txt"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING = 1 keeps the new entry hidden from other apps until it is
                    // cleared after the write.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                // If insert returns null, error() throws inside runCatching. The failure is logged
                // and control goes to the app-directory path.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: error("系统没有返回可写位置")
                (resolver.openOutputStream(uri) ?: error("无法打开写入流")).use { it.write(text.toByteArray()) }
                // Clearing IS_PENDING publishes the finished file. Reusing values with only this
                // key changes nothing else.
                values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                // runCatching is inline, so this return leaves exportReport directly. Only a
                // failure reaches the code below.
                return ExportResult(true, "已导出到「下载」目录：$name")
            }.onFailure { Log.w(TAG, "export via MediaStore failed", it) }
        }
        // 兜底：应用私有外部目录，没有时用内部 files 目录
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.filesDir
        /**
         * writeText uses UTF-8, matching toByteArray on the MediaStore path.
         */
        return runCatching {
            // The result of mkdirs is ignored. A directory that already exists is fine, and a real
            // failure shows up when the write throws.
            dir.mkdirs()
            val file = java.io.File(dir, name)
            file.writeText(text)
            ExportResult(true, "已导出到：${file.absolutePath}")
        }.getOrElse {
            Log.w(TAG, "export failed", it)
            ExportResult(false, "导出失败：${it.javaClass.simpleName}")
        }
    }

    /**
     * Maps each settings action to its log label. Any other action is logged as its raw string.
     */
    private fun actionName(action: String): String = when (action) {
        Settings.ACTION_HOME_SETTINGS -> "主屏幕设置页"
        Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS -> "默认应用设置页"
        Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS -> "应用管理设置页"
        else -> action
    }

    /**
     * An exception is logged and counts as "cannot resolve", so callers skip that intent.
     */
    private fun canResolve(context: Context, intent: Intent): Boolean = try {
        intent.resolveActivity(context.packageManager) != null
    } catch (e: Exception) {
        Log.w(TAG, "resolve failed: $intent", e); false
    }

    private fun tryStart(context: Context, intent: Intent, forResult: Boolean = false): Boolean = try {
        // forResult only has an effect for an Activity. Any other context uses plain
        // startActivity.
        if (forResult && context is Activity) context.startActivityForResult(intent, ROLE_REQUEST_CODE)
        else context.startActivity(intent)
        // Cleared on success, so an empty lastStartError after a start means that start worked.
        lastStartError = ""
        true
    } catch (e: Exception) {
        // Stores the exception's class and message for openHomeSettings to read right after this
        // call returns false.
        lastStartError = "${e.javaClass.simpleName}：${e.message}"
        Log.w(TAG, "start failed: $intent", e)
        false
    }
}
