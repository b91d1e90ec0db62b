/*
 * Runs an app self-update: a version check through the injected suspend function, an APK download
 * over OkHttp into the cache directory with throttled progress and an optional SHA-256 check, then
 * a hand-off to the system package installer. Every step is published as an immutable UpdatePrompt
 * on one state flow, which the UI renders. The public entry points are @Synchronized and share
 * that flow with the download job and the cached file. A typical sequence is checkForUpdate or
 * offerVersion to set a prompt, startDownload to download and then install, and reset to dismiss a
 * prompt that is not forced.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import app.model.AppVersion
import app.model.VersionCheck
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import x.Result
import y.AppInfo

/**
 * 自更新：检查版本 -> 下载新版 APK（带进度、SHA-256 校验）
 * -> 拉起系统安装器安装。
 *
 * 状态由 [state] 流出，文案由调用方渲染为 UI。
 */
class AppUpdater(
    context: Context,
    private val checkVersion: suspend () -> Result,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    /**
     * The application context is kept because it outlives any single Activity; activities are
     * started from it with FLAG_ACTIVITY_NEW_TASK.
     */
    private val context = context.applicationContext

    // 连接超时 15s，读取超时 60s。
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * This flow is written both inside the synchronized methods and from the download coroutine's
     * progress updates.
     */
    private val mutableState = MutableStateFlow<UpdatePrompt?>(null)
    /** 更新流程状态，null 表示当前无更新弹窗。 */
    val state: StateFlow<UpdatePrompt?> = mutableState.asStateFlow()

    /**
     * This is the most recently launched download. It is cancelled whenever the prompt is
     * dismissed or the offered version changes.
     */
    private var downloadJob: Job? = null
    /**
     * This holds the last downloaded, verified APK, which startDownload reuses. It is cleared
     * wherever the version changes or the prompt is reset.
     */
    private var apkFile: File? = null
    /** 是否已进行过版本检查。 */
    private var checkStarted: Boolean = false
    /** 当前的版本检查任务，避免重复启动。 */
    private var checkJob: Job? = null

    /**
     * 关闭非强制的更新弹窗并取消下载；强制更新时不做任何事。
     */
    @Synchronized
    fun reset() {
        val current = mutableState.value
        // A forced prompt, including the CHECKING prompt, cannot be dismissed, so reset does
        // nothing while force is true.
        if (current != null && current.force) return
        downloadJob?.cancel()
        apkFile = null
        mutableState.value = null
    }

    /**
     * 只执行一次版本检查。
     */
    @Synchronized
    fun checkForUpdate() {
        // checkStarted is only ever set to true, so a check runs at most once per instance. Later
        // retries go through startDownload in the CHECK_FAILED phase.
        if (checkStarted) return
        checkStarted = true
        val current = mutableState.value
        // 已展示某个版本的强制更新时不再检查。
        if (current != null && current.force && current.version != null) return
        // 丢弃已缓存的安装包，重新检查。
        downloadJob?.cancel()
        apkFile = null
        startVersionCheck()
    }

    @Synchronized
    private fun startVersionCheck() {
        if (checkJob?.isActive == true) return
        // The checking prompt is forced, so reset cannot dismiss it while the request is in
        // flight.
        mutableState.value = UpdatePrompt(version = null, force = true, phase = UpdatePhase.CHECKING)
        checkJob = scope.launch {
            val result = checkVersion()
            // Any result other than Success, or a null value, leaves version null and leads to the
            // CHECK_FAILED branch.
            val version = (result as? Result.Success)?.value as VersionCheck?
            val latest = version?.latest
            // An offer is made only for a strictly newer build with a usable URL. For example,
            // current 41 and latest 42 gives an offer, but latest 41 (already up to date) also
            // ends in CHECK_FAILED.
            if (latest != null && latest.versionCode > AppInfo.instance.currentVersionCode() && latest.url.isNotBlank()) {
                // Passing force = true lets the offer past the checkStarted guard in offerVersion.
                offerVersion(latest, force = true)
            } else {
                mutableState.value = UpdatePrompt(
                    version = null,
                    force = true,
                    phase = UpdatePhase.CHECK_FAILED,
                    notice = if (result is Result.Failure) "暂时无法获取更新信息，请检查网络后重试" else "更新信息暂不可用，请稍后重试",
                )
            }
        }
    }

    /**
     * 展示新版本的更新弹窗。同版本重复调用时只会把可选更新升为强制更新，
     * 不打断进行中的流程。
     */
    @Synchronized
    fun offerVersion(version: AppVersion, force: Boolean) {
        // Once a check has begun, optional offers from elsewhere are ignored and only forced ones
        // are applied.
        if (checkStarted && !force) return
        val current = mutableState.value
        // For the same version code, the phase, progress and cached APK are kept.
        if (current?.version != null && current.version.versionCode == version.versionCode) {
            // 同版本：仅把可选更新升为强制更新。
            if (force && !current.force) mutableState.value = current.copy(force = true)
            return
        }
        // 版本有变化：丢弃上一个版本已缓存的 APK。
        downloadJob?.cancel()
        apkFile = null
        // The new prompt starts in the READY phase. Force is sticky: replacing a forced prompt,
        // such as CHECKING, keeps the new prompt forced.
        mutableState.value = UpdatePrompt(
            version = version,
            force = force || current?.force == true,
        )
    }

    /** 开始（或停止后继续）下载并安装，重复调用不会叠加下载；检查失败时重新检查。 */
    @Synchronized
    fun startDownload() {
        val current = mutableState.value ?: return
        if (current.phase == UpdatePhase.CHECK_FAILED) {
            startVersionCheck()
            return
        }
        val version = current.version ?: return
        // While a download is active, further calls return here instead of starting a second job.
        if (downloadJob?.isActive == true) return

        // 复用上次已下载的安装包；空文件当作无效包重新下载。
        val cached = apkFile?.takeIf { it.length() > 0 }
        // Progress is reset to 0 with an unknown total before the job starts, even when a cached
        // file skips the download.
        mutableState.value = current.copy(
            phase = UpdatePhase.DOWNLOADING,
            notice = null,
            downloadedBytes = 0,
            totalBytes = null,
        )
        downloadJob = scope.launch {
            val file = try {
                cached ?: downloadApk(version)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled and does not report
                // FAILED.
                throw e
            } catch (e: Exception) {
                // If reset or offerVersion cancelled the job, this stops it from overwriting the
                // state they set.
                ensureActive()
                mutableState.value = current.copy(phase = UpdatePhase.FAILED, notice = getErrorMessage(e))
                return@launch
            }
            ensureActive()
            // The file is cached before installing, so after the PERMISSION phase a second
            // startDownload goes straight to the installer.
            apkFile = file
            try {
                promptInstall(file, current)
            } catch (e: Throwable) {
                mutableState.value = current.copy(phase = UpdatePhase.FAILED, notice = getErrorMessage(e))
            }
        }
    }

    /**
     * The blocking OkHttp execute runs on the scope's dispatcher.
     */
    private suspend fun downloadApk(version: AppVersion): File {
        val target = version.url.trim()
        if (target.isEmpty()) throw UpdateException("后台还没有配置安装包地址")
        val response = try {
            client.newCall(Request.Builder().url(target).build()).execute()
        } catch (e: IOException) {
            throw UpdateException("下载失败，请检查网络后重试")
        }
        response.use { r ->
            if (!r.isSuccessful) throw UpdateException("下载失败（HTTP ${r.code}）")
            val body = r.body ?: throw UpdateException("下载失败：安装包内容为空")
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The file name depends only on the version code, so a later download of the same
            // version overwrites the earlier file.
            val file = File(dir, "ad-${version.versionCode}.apk")
            try {
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        val total = body.contentLength().takeIf { it > 0 }
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = 0L
                        var lastReported = 0L
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // If every read fills the 64 KB buffer, a 1 MB body reports at 256,
                            // 512, 768 and 1024 KB.
                            downloaded += read
                            // 按 256KB 节流上报进度，下载完成时也上报。
                            if (downloaded - lastReported >= 256 * 1024 ||
                                total?.let { downloaded == it } == true
                            ) {
                                mutableState.value = mutableState.value?.copy(
                                    downloadedBytes = downloaded,
                                    totalBytes = total,
                                )
                                lastReported = downloaded
                            }
                        }
                        // This final report publishes the exact count even when the total is
                        // unknown and the last chunk fell under the threshold.
                        mutableState.value = mutableState.value?.copy(
                            downloadedBytes = downloaded,
                            totalBytes = total,
                        )
                    }
                }
            } catch (e: IOException) {
                // The partial file is removed so a truncated APK is never reused.
                file.delete()
                throw UpdateException("下载中断，请重试")
            }
            if (file.length() <= 0) {
                file.delete()
                throw UpdateException("下载失败：安装包为空文件")
            }
            // 配置了摘要时校验 SHA-256，未配置则跳过。
            val expected = version.fileHash?.trim()?.takeIf { it.isNotEmpty() }
            // A hash that is configured but malformed rejects the file instead of skipping
            // verification.
            if (expected != null && !HEX64.matches(expected)) {
                file.delete()
                throw UpdateException("安装包摘要配置无效，请联系平台")
            }
            // computeSha256 returns lowercase hex, so the configured hash is compared ignoring
            // case.
            if (expected != null && !computeSha256(file).equals(expected, ignoreCase = true)) {
                file.delete()
                throw UpdateException("安装包校验不通过，已丢弃，请重试")
            }
            return file
        }
    }

    private fun promptInstall(file: File, current: UpdatePrompt) {
        val pm = context.packageManager
        // Without the install permission, the phase becomes PERMISSION and the settings page
        // opens. The user returns and calls startDownload again, which reuses apkFile.
        if (!pm.canRequestPackageInstalls()) {
            mutableState.value = current.copy(
                phase = UpdatePhase.PERMISSION,
                notice = "还需在系统设置里允许本应用「安装未知应用」，打开后返回再点「继续安装」",
            )
            openUnknownSourcesSettings()
            return
        }
        // getUriForFile throws unless a provider with this authority exposes the updates cache
        // directory. startDownload's catch reports that as FAILED.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no activity handles the intent, startActivity throws, and that becomes the FAILED
        // notice.
        val ok = runCatching { context.startActivity(intent) }.isSuccess
        mutableState.value = if (ok) {
            current.copy(phase = UpdatePhase.INSTALLING, notice = "已打开系统安装界面，请按提示完成安装")
        } else {
            current.copy(phase = UpdatePhase.FAILED, notice = "没有找到可用的系统安装程序")
        }
    }

    fun openUnknownSourcesSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    /**
     * Only UpdateException messages reach the user; any other error shows the generic text.
     */
    private fun getErrorMessage(e: Throwable): String = (e as? UpdateException)?.message ?: "更新失败，请稍后重试"

    companion object {
        /**
         * A SHA-256 digest is 32 bytes, which is exactly 64 hex characters.
         */
        private val HEX64 = Regex("[a-fA-F0-9]{64}")
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
