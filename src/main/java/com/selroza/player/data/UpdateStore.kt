/*
 * Keeps one app update on disk under filesDir/updates: a finished APK, a partial ".part" download
 * and a JSON metadata file, each named by version code. prepare deletes other versions' files,
 * drops a partial download whose recorded size or hash no longer matches, and returns the byte
 * offset to resume from. updateDownloaded records progress, finish stores the final length and
 * removes the part file, and ready returns the APK only once its size and SHA-256 check out. Each
 * metadata write copies size, hash and URL from the AppVersion passed in.
 */
package com.selroza.player.data

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object UpdateStore {
    /**
     * Built by readMeta from the JSON that writeMeta stores; size is -1 and sha256 null when those
     * keys are absent or blank.
     */
    data class Meta(
        val versionCode: Int,
        val size: Long,
        val sha256: String?,
        val downloaded: Long,
        val url: String,
    )

    private const val APK_PREFIX = "selroza_tv-"
    private const val META_PREFIX = "update-"

    /**
     * mkdirs runs on every call, so each path helper works before any download has created the
     * folder.
     */
    fun dir(context: Context) = File(context.filesDir, "updates").apply { mkdirs() }

    fun apkFile(context: Context, versionCode: Int) =
        File(dir(context), "$APK_PREFIX$versionCode.apk")

    fun partFile(context: Context, versionCode: Int) =
        File(dir(context), "$APK_PREFIX$versionCode.apk.part")

    fun metaFile(context: Context, versionCode: Int) =
        File(dir(context), "$META_PREFIX$versionCode.json")

    fun ready(context: Context, version: AppVersion): File? {
        val file = apkFile(context, version.versionCode)
        if (!file.exists() || file.length() <= 0L) return null
        if (verify(file, version)) return file
        // A failed check removes the APK and records the part file's length as progress, which is
        // 0 when no part file exists.
        file.delete()
        writeMeta(context, version, partFile(context, version.versionCode).length())
        return null
    }

    fun prepare(context: Context, version: AppVersion): Long {
        cleanupOtherVersions(context, version.versionCode)
        val meta = readMeta(context, version.versionCode)
        // A differing size or hash means the stored bytes were for another build with the same
        // version code, so both files are discarded.
        if (meta != null && (
                meta.size != version.size ||
                    !meta.sha256.equals(version.sha256, ignoreCase = true)
                )
        ) {
            apkFile(context, version.versionCode).delete()
            partFile(context, version.versionCode).delete()
        }
        partFile(context, version.versionCode).let { part ->
            if (version.size > 0L && part.length() > version.size) {
                part.delete()
            }
        }
        val downloaded = partFile(context, version.versionCode).let {
            if (it.exists()) it.length() else 0L
        }
        writeMeta(context, version, downloaded)
        return downloaded
    }

    fun finish(context: Context, version: AppVersion, apk: File) {
        writeMeta(context, version, if (apk.exists()) apk.length() else 0L)
        partFile(context, version.versionCode).delete()
    }

    fun reset(context: Context, versionCode: Int) {
        apkFile(context, versionCode).delete()
        partFile(context, versionCode).delete()
        metaFile(context, versionCode).delete()
    }

    fun updateDownloaded(context: Context, version: AppVersion, downloaded: Long) {
        writeMeta(context, version, downloaded)
    }

    fun readMeta(context: Context, versionCode: Int): Meta? {
        val file = metaFile(context, versionCode)
        if (!file.exists()) return null
        // Unreadable or malformed JSON is treated the same as having no metadata.
        val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        return Meta(
            versionCode = json.optInt("versionCode", versionCode),
            size = json.optLong("size", -1L),
            sha256 = json.optString("sha256").takeIf { it.isNotBlank() },
            downloaded = json.optLong("downloaded", 0L),
            url = json.optString("url"),
        )
    }

    private fun writeMeta(context: Context, version: AppVersion, downloaded: Long) {
        val json = JSONObject()
            .put("versionCode", version.versionCode)
            .put("size", version.size)
            .put("sha256", version.sha256.orEmpty())
            .put("downloaded", downloaded.coerceAtLeast(0L))
            .put("url", version.apkUrl)
        runCatching { metaFile(context, version.versionCode).writeText(json.toString()) }
    }

    private fun cleanupOtherVersions(context: Context, keepVersionCode: Int) {
        dir(context).listFiles()?.forEach { file ->
            val fileVersion = versionCodeOf(file.name)
            // Names without a version code give 0 and are kept; when keeping 42, "update-41.json"
            // is deleted.
            if (fileVersion > 0 && fileVersion != keepVersionCode) file.delete()
        }
    }

    // Returns 0 for names that carry no version code.
    private fun versionCodeOf(name: String): Int {
        val prefix = when {
            name.startsWith(APK_PREFIX) -> APK_PREFIX
            name.startsWith(META_PREFIX) -> META_PREFIX
            else -> return 0
        }
        // "selroza_tv-42.apk.part" yields 42.
        return name.removePrefix(prefix).substringBefore('.').toIntOrNull() ?: 0
    }

    private fun verify(file: File, version: AppVersion): Boolean {
        // The cheap size check runs first and is skipped when size is 0 or less; with no expected
        // hash, size alone decides.
        if (version.size > 0L && file.length() != version.size) return false
        val expectedSha = version.sha256
        if (expectedSha == null) return true
        return sha256(file).equals(expectedSha, ignoreCase = true)
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits; verify compares ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
