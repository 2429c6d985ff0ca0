/*
 * Checks a platform endpoint for a newer build of the app, then downloads its install package with
 * resume, retries and verification. For the check, fetch builds the address with checkUrl, runs it
 * on the short-timeout client, and parseBody unwraps the JSON envelope into a CheckResult. For the
 * download, download asks UpdateStore for a finished file or a resume offset, then loops up to
 * MAX_ATTEMPTS times. Each pass calls fetchInto to stream into the part file, checks size and
 * SHA-256, and moves the part file onto the target. The part file and the downloaded byte count
 * stored through UpdateStore carry state between attempts. Failures meant for the user surface as
 * CheckFailed, and both entry points block the calling thread.
 */
package com.selroza.player.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 应用内更新：查版本（[fetch] / [parse]）、下载安装包（[download]）。
 *
 *  - 独立 [downloadClient]：连接/读/写超时，读超时 20s；不设 `callTimeout`。
 *  - HTTP Range 续传：断了从已落盘的 partial 大小接着下。
 *  - 失败重试至多 3 次，每次等待逐次加长；仍失败则抛出带原因的 [CheckFailed]。
 *  - SHA-256 + 文件大小校验：不匹配当场删除。
 */
object UpdateChecker {

    /**
     * The callTimeout here limits the whole check request, including reading the body, to 15
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 带超时的下载专用客户端：不设 callTimeout，否则大包下到一半会被强行中止。 */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** 检查/下载失败，消息即展示给用户的提示。 */
    class CheckFailed(message: String) : Exception(message)

    /**
     * 拼出 check 接口地址：在 [baseUrl] 上带 `version_code` 参数。
     * @throws CheckFailed 配置的地址不是合法 http(s) 地址
     */
    @Throws(CheckFailed::class)
    fun checkUrl(baseUrl: String, versionCode: Int): String {
        val url = baseUrl.toHttpUrlOrNull() ?: throw CheckFailed("更新地址不合法")
        return url.newBuilder()
            .setQueryParameter("version_code", versionCode.toString())
            .build()
            .toString()
    }

    // ---- 检查 --------------------------------------------------------------

    /** 发起检查并把结果交回调用方——调用方须在后台线程调用（OkHttp 同步调用不能跑在主线程）。 */
    fun fetch(baseUrl: String, versionCode: Int): CheckResult {
        // checkUrl can throw CheckFailed before any network traffic.
        val call = client.newCall(
            Request.Builder()
                .url(checkUrl(baseUrl, versionCode))
                .header("Accept", "application/json")
                .build(),
        )
        // IOExceptions from execute or from reading the body propagate as they are, not wrapped in
        // CheckFailed.
        call.execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (raw.isBlank()) {
                throw CheckFailed(
                    if (response.isSuccessful) "服务器返回为空" else "HTTP ${response.code}",
                )
            }
            // 非 2xx 时优先展示服务端 JSON 里的 msg，没有再用 HTTP 码。
            val root = runCatching { JSONObject(raw) }.getOrNull()
                ?: throw CheckFailed(if (response.isSuccessful) "响应格式不正确" else "HTTP ${response.code}")

            // A body that parses as JSON but comes with a non-2xx status fails here, so parseBody
            // never sees it.
            if (!response.isSuccessful) {
                val msg = root.str("msg")
                throw CheckFailed(msg.ifBlank { "HTTP ${response.code}" })
            }
            // A 2xx response still has to pass the envelope check, so a 200 carrying a nonzero
            // code also fails.
            return parseBody(root, baseUrl)
        }
    }

    /**
     * 解析平台响应。先判信封 `code`，非 0 直接抛错；为 0 后解析 `data`。
     * @throws CheckFailed 响应格式不正确 或 信封 code 非 0
     */
    @Throws(CheckFailed::class)
    fun parse(json: String, baseUrl: String): CheckResult {
        // This takes the same parsing path as fetch, but for a raw string with no HTTP status.
        val root = runCatching { JSONObject(json) }.getOrNull()
            ?: throw CheckFailed("响应格式不正确")
        return parseBody(root, baseUrl)
    }

    /**
     * 契约：`{ "code": 0, "msg": "success", "data": { ... } }`。
     * 信封 code 非 0 直接抛错；下载地址为相对路径时相对于检查接口地址解析。
     */
    @Throws(CheckFailed::class)
    private fun parseBody(root: JSONObject, baseUrl: String): CheckResult {
        // A missing code defaults to -1, so an envelope without code is an error and yields
        // "code=-1" if msg is blank.
        val code = root.optInt("code", -1)
        if (code != 0) {
            val msg = root.str("msg")
            throw CheckFailed(msg.ifBlank { "平台返回错误（code=$code）" })
        }
        val data = root.optJSONObject("data") ?: throw CheckFailed("响应缺少 data")

        // 有 has_update 时以它为准，否则看 version_code 是否大于 0。
        val hasUpdate = if (data.has("has_update") && !data.isNull("has_update")) {
            data.readBool("has_update", default = false)
        } else {
            data.optInt("version_code", 0) > 0
        }
        if (!hasUpdate) return CheckResult.UpToDate

        // Even with has_update true, a missing or non-positive version_code is rejected.
        val versionCode = data.optInt("version_code", 0)
        if (versionCode <= 0) throw CheckFailed("version_code 缺失")
        // The snake_case key is tried first, then camelCase.
        val rawUrl = data.str("download_url").ifBlank { data.str("downloadUrl") }
        if (rawUrl.isBlank()) throw CheckFailed("download_url 缺失")
        val apkUrl = resolveUrl(baseUrl, rawUrl) ?: throw CheckFailed("download_url 不合法")

        return CheckResult.Update(
            AppVersion(
                versionCode = versionCode,
                versionName = data.str("version_name").ifBlank { versionCode.toString() },
                changelog = data.str("changelog").ifBlank { data.str("notes") },
                apkUrl = apkUrl,
                sha256 = data.str("sha256").ifBlank { null },
                size = optLong(data, "file_size").takeIf { it > 0L } ?: -1L,
                force = data.readBool("force_update", default = false),
            ),
        )
    }

    /**
     * A missing key or JSON null gives "", so null is never turned into the text "null".
     */
    private fun JSONObject.str(key: String): String =
        if (has(key) && !isNull(key)) optString(key).trim() else ""

    /**
     * 读布尔值。除 JSON bool 外也认数字（非 0 为真）和字符串 "1"/"true"。
     */
    private fun JSONObject.readBool(key: String, default: Boolean): Boolean {
        // opt returns null only for a missing key. JSONObject.NULL falls through to default. The
        // number 0.5 truncates to 0 and reads false, and the string "yes" reads false.
        val v = opt(key) ?: return default
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", ignoreCase = true)
            else -> default
        }
    }

    /** 读整数，缺失或无法解析时返回 -1。 */
    private fun optLong(obj: JSONObject, key: String): Long {
        // Doubles are truncated by toLong, while the string "12.5" fails toLongOrNull and gives
        // -1.
        val v = obj.opt(key) ?: return -1L
        return when (v) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull() ?: -1L
            else -> -1L
        }
    }

    /**
     * 相对路径（如 `/uploads/apk/x.apk`）对检查接口地址 [baseUrl] 解析，已是绝对地址的原样返回。
     * 解析不了返回 null。
     */
    private fun resolveUrl(baseUrl: String, raw: String): String? {
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        return baseUrl.toHttpUrlOrNull()?.resolve(raw)?.toString()
    }

    // ---- 下载（续传 / 重试 / 校验）---------------------------------------

    /**
     * 下载并校验 [version] 的安装包，返回可安装文件。**须在后台线程调用**——OkHttp
     * 同步调用不能跑在主线程，重试前还会 [Thread.sleep]。
     *
     * 已下载且校验通过则直接返回。未完成则从 partial 大小续传，失败重试至多
     * [MAX_ATTEMPTS] 次（等待逐次加长），重试耗尽抛带次数的失败原因。
     *
     * 可展示的失败原因以 [CheckFailed] 抛出。
     */
    fun download(
        context: Context,
        version: AppVersion,
        onProgress: (DownloadProgress) -> Unit,
    ): File {
        // 已下好就不重下。
        UpdateStore.ready(context, version)?.let { return it }

        // Both files are keyed by versionCode, so parts from different versions never mix.
        val part = UpdateStore.partFile(context, version.versionCode)
        val target = UpdateStore.apkFile(context, version.versionCode)

        // 从上次已落盘的 partial 大小续传。
        var existing = UpdateStore.prepare(context, version)
        // A positive resume offset is reported straight away, so the UI starts from the bytes
        // already on disk.
        if (existing > 0L) onProgress(DownloadProgress(existing, version.size, attempt = 1))

        var lastMessage = ""
        var attempt = 1
        // attempt counts every try, including the first.
        while (attempt <= MAX_ATTEMPTS) {
            try {
                fetchInto(context, part, version, existing, attempt, onProgress)

                // 大小须匹配；不匹配清 partial 使下次从头再下。
                if (version.size > 0L && part.length() != version.size) {
                    val actual = part.length()
                    UpdateStore.reset(context, version.versionCode)
                    throw CheckFailed(
                        "安装包大小不一致（收到 ${formatSize(actual)}，应为 ${formatSize(version.size)}），已删除，请重试",
                    )
                }
                // SHA-256 须匹配；不匹配视为损坏/被改。
                version.sha256?.takeIf { it.isNotBlank() }?.let { expected ->
                    if (!expected.equals(UpdateStore.sha256(part), ignoreCase = true)) {
                        UpdateStore.reset(context, version.versionCode)
                        throw CheckFailed("安装包校验失败（SHA-256 不一致），已删除，未安装")
                    }
                }

                if (target.exists()) target.delete()
                // renameTo can fail, for example across filesystems, so the code falls back to
                // copying.
                if (!part.renameTo(target)) {
                    // renameTo 失败：拷贝再删源。
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                UpdateStore.finish(context, version, target)
                return target
            } catch (e: CheckFailed) {
                // Only the size and hash mismatch messages start with "安装包", so only they stop the
                // loop. Other CheckFailed messages, including 416 and truncated-stream messages,
                // are retried.
                val message = e.message ?: "下载失败"
                // 大小/校验不匹配文件已删——再重试没用，直接向上抛。
                if (message.startsWith("安装包")) throw e
                lastMessage = message
            } catch (e: Exception) {
                lastMessage = describe(e)
            }

            // 记下失败前实际落盘的字节数，下次重试从这里续传。
            existing = if (part.exists()) part.length() else 0L
            UpdateStore.updateDownloaded(context, version, existing)
            if (attempt < MAX_ATTEMPTS) {
                onProgress(DownloadProgress(existing, version.size, attempt + 1))
                // The loop waits 1 s after the first failure and 2 s after the second, with no
                // wait after the last one. An InterruptedException from sleep escapes download.
                Thread.sleep(1000L * attempt) // 1s, 2s
            }
            attempt++
        }

        // For example, "下载中断：…，将尝试续传（已重试 3 次）".
        throw CheckFailed("$lastMessage（已重试 $MAX_ATTEMPTS 次）")
    }

    /**
     * 把安装包从 [resumeFrom]（0 视为全新）字节起读入 [partFile]。服务器回 206 则续写
     * partial，回其他 2xx 则清掉 partial 从零写，不致拼出损坏文件。
     * @throws CheckFailed 非 2xx 响应、响应为空或下载不完整
     */
    @Throws(CheckFailed::class, IOException::class)
    private fun fetchInto(
        context: Context,
        partFile: File,
        version: AppVersion,
        resumeFrom: Long,
        attempt: Int,
        onProgress: (DownloadProgress) -> Unit,
    ) {
        // The open-ended Range "bytes=N-" is sent only when resuming.
        val builder = Request.Builder().url(version.apkUrl)
        var existing = resumeFrom
        if (existing > 0L)
            builder.header("Range", "bytes=$existing-")
        val call = downloadClient.newCall(builder.build())
        call.execute().use { response ->
            val body = response.body
            if (body == null) throw CheckFailed("服务器无响应：下载响应为空")

            // A 206 with no partial on disk writes from the start of the file (append is false).
            val append = when (response.code) {
                // 206 部分内容：有 partial 时续写。
                206 -> existing > 0L
                else -> {
                    if (!response.isSuccessful) {
                        // 416 = 范围无法满足，弃用 partial 从头重来。
                        if (response.code == 416) {
                            UpdateStore.reset(context, version.versionCode)
                            throw CheckFailed("服务器无法续传（HTTP 416），已从头重新下载")
                        }
                        // 5xx responses are reported as the server being down. Other 4xx responses
                        // are reported as a refusal.
                        if (response.code >= 500) {
                            throw CheckFailed("服务器无响应（HTTP ${response.code}）")
                        }
                        // 仅状态码，不带 HTTP 错误正文。
                        throw CheckFailed("服务器拒绝下载（HTTP ${response.code}）")
                    }
                    // 2xx 但不是 206：服务器没按 Range 返回，弃用 partial 从头写。
                    partFile.delete()
                    // After the part file is deleted, the counter has to restart at 0 so progress
                    // and the completeness check use fresh-file numbers.
                    existing = 0L
                    false
                }
            }

            // 总大小：续传时 Content-Length 只含剩余部分，须加上已下字节。
            val remaining = body.contentLength()
            // contentLength is -1 when unknown. Resuming at 3,000,000 with a Content-Length of
            // 2,000,000 gives a total of 5,000,000. If the length is unknown, version.size is
            // used, which may itself be -1.
            val total = if (remaining > 0L) remaining + existing else version.size

            onProgress(DownloadProgress(existing, total, attempt))

            body.byteStream().use { input ->
                FileOutputStream(partFile, append).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    var since = 0L
                    // read returns -1 at end of stream, which ends the loop.
                    while (input.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n)
                        existing += n
                        // since holds the last reported count. With a 64 KB buffer this reports
                        // about every four full reads.
                        if (existing - since >= 256 * 1024) { // 每 ~256 KB 落一次进度
                            UpdateStore.updateDownloaded(context, version, existing)
                            onProgress(DownloadProgress(existing, total, attempt))
                            since = existing
                        }
                    }
                    out.flush()
                }
            }
            // The final count is saved even when the last stretch stayed below the 256 KB
            // threshold.
            UpdateStore.updateDownloaded(context, version, existing)
            onProgress(DownloadProgress(existing, total, attempt))

            // 实读少于总大小，说明连接中途中断；现在失败，下一轮从这里续传。
            if (total > 0L && existing < total) {
                throw CheckFailed("下载中断：只收到 ${formatSize(existing)} / ${formatSize(total)}，将尝试续传")
            }
        }
    }

    /** 把底层异常译成面向用户的一段话。 */
    private fun describe(e: Exception): String = when (e) {
        is SocketTimeoutException -> "网络超时：20 秒没有收到数据（网络不稳定或服务器卡住）"
        is ConnectException -> "网络不可用：连不上服务器"
        is UnknownHostException -> "网络不可用：域名解析失败"
        is IOException -> "网络中断：${e.message ?: "连接被断开"}"
        else -> "下载失败：${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * Sizes use 1024 steps: 1536 gives "1.5 KB" and 3,145,728 gives "3.00 MB". format uses the
     * default locale, so the decimal separator can differ.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return "%.1f KB".format(kb)
        return "%.2f MB".format(kb / 1024.0)
    }

    /**
     * This is the total number of attempts, so the first try plus at most two retries.
     */
    private const val MAX_ATTEMPTS = 3
}
