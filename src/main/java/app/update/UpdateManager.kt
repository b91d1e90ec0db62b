/*
 * Drives an in-app update prompt through a version check, then either a store hand-off or an APK
 * download, an optional SHA-256 check and a system install request. All progress is published as
 * one nullable UpdatePrompt in a StateFlow that the UI reads through stateView, and null means no
 * prompt. Public entry points are synchronized and launch their work on scope, keeping at most one
 * active check job and one active download job. Callers call checkUpdate, then performUpdate for
 * each user tap, which also retries a failed check and resumes after the install permission is
 * granted.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import app.config.CurrencyUnit
import app.model.AppVersion
import app.model.VersionCheck
import app.startup.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * checkVersion is any suspend source of version info; the default scope uses a SupervisorJob on
 * the IO dispatcher, so a failed check or download coroutine does not cancel the others.
 */
internal class UpdateManager(
    context: Context,
    private val checkVersion: suspend () -> LoadResult<VersionCheck>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Only the application context is kept, which is why every startActivity call below adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val context = context.applicationContext
    /**
     * The 60-second read timeout applies to each socket read, not to the whole download.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val state = MutableStateFlow<UpdatePrompt?>(null)
    val stateView = state.asStateFlow()

    private var downloadJob: Job? = null
    /**
     * Last downloaded APK, kept so a later performUpdate can install it again without downloading,
     * for example after the permission step.
     */
    private var apkFile: File? = null
    /**
     * Set once by checkUpdate and never cleared here; while true, updateVersion ignores non-forced
     * versions.
     */
    private var checkStarted = false
    private var checkJob: Job? = null

    /**
     * Forced prompts cannot be dismissed; for any other prompt this stops the download, forgets
     * the APK and clears the prompt. Prompts raised by launchCheck are always forced, so this only
     * affects prompts from updateVersion(force = false).
     */
    @Synchronized
    fun cancelDownload() {
        if (state.value?.force == true) return
        downloadJob?.cancel()
        apkFile = null
        state.value = null
    }

    @Synchronized
    fun checkUpdate() {
        if (checkStarted) return
        checkStarted = true
        // Skips a fresh check when a forced prompt already carries a version, but checkStarted
        // stays set either way.
        if (state.value?.force == true && state.value?.version != null) return
        downloadJob?.cancel()
        apkFile = null
        launchCheck()
    }

    @Synchronized
    private fun launchCheck() {
        // At most one check runs; a retry while one is active leaves it and the current state
        // alone.
        if (checkJob?.isActive == true) return
        // The prompt is forced and has no version during the check, so performUpdate does nothing
        // until the check settles.
        state.value = UpdatePrompt(version = null, force = true, phase = UpdatePhase.CHECKING)
        checkJob = scope.launch {
            val result = checkVersion()
            // Any non-Success result, or a Success with no latest, yields null here.
            val version = (result as? LoadResult.Success)?.value?.latest
            // Example: latest code 42 against installed 41 with a non-blank url raises a forced
            // prompt; code 41, or a blank url, falls to the failure branch.
            if (
                version != null &&
                version.versionCode > CurrencyUnit.versionCode() &&
                !version.url.isBlank()
            ) {
                updateVersion(version, force = true)
            } else {
                state.value = UpdatePrompt(
                    version = null,
                    force = true,
                    phase = UpdatePhase.CHECK_FAILED,
                    notice = if (result is LoadResult.Failure) {
                        "暂时无法获取更新信息，请检查网络后重试"
                    } else {
                        "更新信息暂不可用，请稍后重试"
                    },
                )
            }
        }
    }

    @Synchronized
    fun updateVersion(version: AppVersion, force: Boolean) {
        // Once checkUpdate has run, only forced versions may replace the prompt.
        if (checkStarted && !force) return
        val current = state.value
        // Same versionCode: the prompt and any running download are kept, and the call can only
        // raise force from false to true.
        if (current?.version?.versionCode == version.versionCode) {
            if (force && !current.force) {
                state.value = current.copy(force = true)
            }
            return
        }
        downloadJob?.cancel()
        apkFile = null
        // A new version drops the old download; force never drops back once a forced prompt was
        // shown.
        state.value = UpdatePrompt(version = version, force = force || current?.force == true)
    }

    @Synchronized
    fun performUpdate() {
        val current = state.value ?: return
        // In the failed-check state the button acts as a retry.
        if (current.phase == UpdatePhase.CHECK_FAILED) {
            launchCheck()
            return
        }
        // No version yet, for example during CHECKING, so there is nothing to act on.
        val version = current.version ?: return
        // For the store method nothing is downloaded: the market intent is pinned to
        // marketPackage, and if that is missing or cannot start, the code falls back to storeUrl.
        if (version.updateMethod == "store") {
            val marketUri = Uri.parse("market://details?id=${Uri.encode(context.packageName)}")
            val packageName = version.marketPackage?.takeIf { !it.isBlank() }
            // runCatching turns a missing store app into false instead of an exception.
            val openedStore = packageName?.let { marketPackage ->
                runCatching {
                    val intent = Intent(Intent.ACTION_VIEW, marketUri)
                        .setPackage(marketPackage)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }.isSuccess
            } == true
            if (openedStore) {
                state.value = current.copy(notice = "请在应用市场完成更新后返回")
                return
            }
            // Fall back to the store web page, only over https with a real host.
            val storeUri = version.storeUrl?.let(Uri::parse)
            val webUri = storeUri?.takeIf { uri ->
                uri.scheme == "https" && uri.host?.let { !it.isBlank() } == true
            }
            val openedWeb = webUri != null && runCatching {
                val intent = Intent(Intent.ACTION_VIEW, webUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }.isSuccess
            // Phase is left unchanged; only the notice reports which outcome happened.
            state.value = current.copy(
                notice = if (openedWeb) {
                    "已打开应用市场网页，请在对应市场完成更新"
                } else {
                    "无法打开应用市场，请安装对应市场后重试"
                },
            )
            return
        }
        // A second tap during a download is ignored.
        if (downloadJob?.isActive == true) return
        // A non-empty APK from an earlier run is reused, so returning from the permission screen
        // goes straight to installing.
        val cachedApk = apkFile?.takeIf { it.length() > 0L }
        state.value = current.copy(
            phase = UpdatePhase.DOWNLOADING,
            notice = null,
            downloadedBytes = 0L,
            totalBytes = null,
        )
        downloadJob = scope.launch {
            val apk = try {
                cachedApk ?: downloadApk(version)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the job was cancelled while failing, this throws and leaves whatever state
                // the canceller set.
                currentCoroutineContext().ensureActive()
                state.value = current.copy(phase = UpdatePhase.FAILED, notice = errorMessage(e))
                return@launch
            }
            // A download cancelled after it finished must not store the file or open the
            // installer.
            currentCoroutineContext().ensureActive()
            apkFile = apk
            // Failure states are copied from current, the snapshot taken before the download, with
            // only phase and notice changed.
            runCatching { promptInstall(apk, current) }
                .onFailure { error ->
                    state.value = current.copy(phase = UpdatePhase.FAILED, notice = errorMessage(error))
                }
        }
    }

    /**
     * Every failure is thrown as UpdateException with a user-facing message for errorMessage; the
     * returned file is non-empty and, when fileHash is set, matches it.
     */
    private suspend fun downloadApk(version: AppVersion): File {
        val url = version.url.trim()
        if (url.isEmpty()) throw UpdateException("后台还没有配置安装包地址")
        val response = try {
            // Connection errors become an UpdateException; execute blocks a thread of scope until
            // headers arrive.
            httpClient.newCall(Request.Builder().url(url).build()).execute()
        } catch (_: IOException) {
            throw UpdateException("下载失败，请检查网络后重试")
        }
        // use closes the response on every path, including the throws below.
        return response.use { resp ->
            if (!resp.isSuccessful) throw UpdateException("下载失败（HTTP ${resp.code}）")
            val body = resp.body ?: throw UpdateException("下载失败：安装包内容为空")
            // The name depends only on versionCode, so a new download of the same version
            // overwrites the earlier file.
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "ad-${version.versionCode}.apk")
            try {
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val total = body.contentLength().takeIf { it > 0L }
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = 0L
                        var reported = 0L
                        while (true) {
                            // Checked before each 64 KiB read so cancellation stops the transfer
                            // promptly.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Report progress every 256 KiB and once the full length is reached.
                            if (downloaded - reported >= 256 * 1024 || total != null && downloaded == total) {
                                // state.value?.copy writes nothing if the prompt was cleared
                                // meanwhile.
                                state.value = state.value?.copy(
                                    downloadedBytes = downloaded,
                                    totalBytes = total,
                                )
                                reported = downloaded
                            }
                        }
                        // Ensures the last bytes are reported when the total is unknown.
                        state.value = state.value?.copy(downloadedBytes = downloaded, totalBytes = total)
                    }
                }
            } catch (_: IOException) {
                // A partial file is removed so it cannot be taken for a complete APK.
                file.delete()
                throw UpdateException("下载中断，请重试")
            }
            if (file.length() <= 0L) {
                file.delete()
                throw UpdateException("下载失败：安装包为空文件")
            }
            val expectedHash = version.fileHash?.trim()
                ?.takeIf(String::isNotEmpty)
            // A configured hash that is not exactly 64 hex characters rejects the file rather than
            // skipping the check.
            if (expectedHash != null && !expectedHash.matches(SHA256.toRegex())) {
                file.delete()
                throw UpdateException("安装包摘要配置无效，请联系平台")
            }
            // Comparison ignores case because sha256Hex yields lowercase.
            if (expectedHash != null && !sha256Hex(file).equals(expectedHash, ignoreCase = true)) {
                file.delete()
                throw UpdateException("安装包校验不通过，已丢弃，请重试")
            }
            file
        }
    }

    /**
     * Hashes the file in 64 KiB chunks; the 32-byte digest becomes 64 lowercase hex characters,
     * fitting the SHA256 pattern.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun promptInstall(file: File, current: UpdatePrompt) {
        // Without the install-unknown-apps permission the flow pauses in PERMISSION; apkFile is
        // already set, so the next performUpdate reuses it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            state.value = current.copy(
                phase = UpdatePhase.PERMISSION,
                notice = "还需在系统设置里允许本应用「安装未知应用」，打开后返回再点「继续安装」",
            )
            openUnknownSourcesSettings()
            return
        }
        // The authority is the package name plus .fileprovider; getUriForFile throws if no
        // matching provider covers the updates cache folder, and the caller then reports FAILED.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val started = runCatching { context.startActivity(intent) }.isSuccess
        state.value = if (started) {
            current.copy(phase = UpdatePhase.INSTALLING, notice = "已打开系统安装界面，请按提示完成安装")
        } else {
            current.copy(phase = UpdatePhase.FAILED, notice = "没有找到可用的系统安装程序")
        }
    }

    private fun openUnknownSourcesSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failure to open settings is ignored, and the PERMISSION notice stays.
        runCatching { context.startActivity(intent) }
    }

    /**
     * Only UpdateException messages reach the user; any other error shows a generic text.
     */
    private fun errorMessage(error: Throwable): String =
        (error as? UpdateException)?.message ?: "更新失败，请稍后重试"

    private companion object {
        /**
         * Used with matches, which needs the whole string to fit, so exactly 64 hex digits.
         */
        private const val SHA256 = "[a-fA-F0-9]{64}"
    }
}
