/*
 * Fills a JSON request body with device identity fields and a nested risk_signals object reporting
 * emulator, root and USB debugging state. collect writes into the caller's body and returns that
 * same object. The helper methods feed it. A root or USB debugging check that throws is recorded
 * as JSON null, meaning unknown, instead of failing the call.
 */
package app.risk

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.io.File
import java.time.Instant

internal class RiskSignalDetector(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Mutates the given body in place and returns it; put replaces any existing values under these
     * keys.
     */
    fun collect(body: JSONObject): JSONObject {
        body.putIfPresent("brand", Build.BRAND)
        body.putIfPresent("model", Build.MODEL)
        body.putIfPresent("os", "Android")
        body.putIfPresent("os_version", Build.VERSION.RELEASE)
        // getInstallerPackage returns "" below API 30 or on error, and putIfPresent then leaves
        // install_source out entirely.
        body.putIfPresent("install_source", getInstallerPackage())
        body.put(
            "risk_signals",
            JSONObject()
                .put("emulator", isEmulator())
                .put(
                    "rooted",
                    // Rooted if the build is signed with test keys or a known su binary exists.
                    runCatching {
                        val tags = Build.TAGS
                        if (tags != null && tags.contains("test-keys")) {
                            true
                        } else {
                            val paths = listOf(
                                "/system/bin/su",
                                "/system/xbin/su",
                                "/sbin/su",
                                "/system/app/Superuser.apk",
                            )
                            // any stops at the first path that exists, so one su binary is enough
                            // to report rooted.
                            paths.any { path -> File(path).exists() }
                        }
                    }.getOrNull() ?: JSONObject.NULL,
                )
                .put(
                    "usb_debug",
                    runCatching {
                        // A missing setting defaults to 0 and reads as false. A thrown exception
                        // becomes JSON null, keeping unknown distinct from false.
                        Settings.Global.getInt(appContext.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
                    }.getOrNull() ?: JSONObject.NULL,
                )
                .put("detected_at", Instant.now().toString())
                .put("detector_version", "1"),
        )
        return body
    }

    fun isEmulator(): Boolean {
        // orEmpty guards null build fields and lowercase makes every match below case-insensitive,
        // so "GENERIC..." still matches startsWith("generic").
        val fingerprint = Build.FINGERPRINT.orEmpty().lowercase()
        val model = Build.MODEL.orEmpty().lowercase()
        val hardware = Build.HARDWARE.orEmpty().lowercase()
        // The first matching heuristic returns true; hardware is compared exactly, while
        // fingerprint and model use prefix or substring checks.
        return fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            model.contains("google_sdk") ||
            model.contains("android sdk built for") ||
            hardware == "goldfish" ||
            hardware == "ranchu"
    }

    fun getInstallerPackage(): String {
        // getInstallSourceInfo is only available from API 30 (R), so older devices always report
        // no installer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return ""
        }
        // An unknown package or any other exception also yields "" rather than propagating.
        return try {
            appContext.packageManager
                .getInstallSourceInfo(appContext.packageName)
                .installingPackageName
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    fun JSONObject.putIfPresent(key: String, value: String?) {
        // Trimming first means whitespace-only values are dropped: " " becomes "" and no key is
        // written.
        val text = value?.trim().orEmpty()
        if (text.isNotEmpty()) {
            put(key, text)
        }
    }

    companion object
}
