/*
 * Runs a one-tap phone number login through PhoneNumberAuthHelper and returns a JSON object
 * holding the carrier token and application id. loginWithLock allows one attempt at a time.
 * requestLoginToken fetches the server config and checks it against the session's privacy consent.
 * It then applies the SDK secret and a themed login page, and turns the SDK's listener callbacks
 * into one suspending result. isPhoneLoginEnabled repeats the gating checks without opening the
 * page. lastSecretHash is the only state kept between calls.
 */
package app.login

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import app.config.CurrencyUnit
import app.net.ApiClient
import app.net.ApiException
import app.realtime.AdSession
import app.startup.ActivityTracker
import com.ad.app.R
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class PhoneAuthManager(
    private val api: ApiClient,
    private val session: AdSession,
    private val colors: () -> Map<String, String>
) {
    private val mutex = Mutex()
    /**
     * Hex SHA-256 of the secret last passed to setAuthSDKInfo, kept in memory only, so a new
     * instance applies the secret again once.
     */
    private var lastSecretHash: String? = null

    suspend fun loginWithLock(): JSONObject {
        // tryLock never waits, so a second tap during an attempt fails at once instead of queuing
        // behind it or opening a second page.
        if (!mutex.tryLock()) {
            throw ApiException(-2, "号码认证进行中，请稍候")
        }
        try {
            return requestLoginToken()
        } finally {
            // Unlocking in finally releases the lock on success, failure, timeout and cancellation
            // alike.
            mutex.unlock()
        }
    }

    private suspend fun requestLoginToken(): JSONObject {
        // The page needs a foreground activity; without one the call fails before any network
        // request.
        val activity: Activity = ActivityTracker.currentActivity() ?: throw ApiException(-2, "请返回应用后重试")
        val config = api.getJsonObject("/app/aliyun-pnvs/config", mapOf("application_id" to "com.example.ad"))
        val sdkSecret = config?.optString("verify_sdk_secret").orEmpty()
        // Consent needs some key containing "privacy" and also an exact match of privacy_policy
        // with privacy_consent_key; a null config, a false verify_enabled or a blank secret throw
        // the same error.
        val privacyConsented = session.consentMap().keys.any { it.contains("privacy") }
        if (!privacyConsented || config == null || !config.optBoolean("verify_enabled") ||
            sdkSecret.isBlank() || session.consentMap()["privacy_policy"] != config.optString("privacy_consent_key")
        ) {
            throw ApiException(-2, "本机号码登录暂未开通，请使用验证码登录")
        }
        // optInt gives 0 for a missing key, which fails the range: 5000 passes, while 0 or 90000
        // throw.
        val timeoutMs = config.optInt("timeout_ms").takeIf { it in 1000..60000 }
            ?: throw ApiException(-2, "号码认证配置异常")
        // This bounds the whole wait for the page below, whereas timeoutMs only goes to
        // getLoginToken.
        val pageTimeoutMs = config.optInt("page_timeout_ms").takeIf { it in 60000..600000 }
            ?: throw ApiException(-2, "号码认证配置异常")

        val helper = PhoneNumberAuthHelper.getInstance(activity.applicationContext, null)
        helper.reporter.setLoggerEnable(false)
        // Re-apply the SDK secret only when it differs from the one applied last time.
        val secretDigest = MessageDigest.getInstance("SHA-256")
            .digest(sdkSecret.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        if (lastSecretHash != secretDigest) {
            helper.setAuthSDKInfo(sdkSecret)
            lastSecretHash = secretDigest
        }
        // Called on every attempt, whether or not the secret changed.
        helper.prohibitUseUtdid()

        val palette = colors()
        // 跳转协议与复选框综合配置
        val protocolPrefix = "${CurrencyUnit.baseUrl()}/legal/${CurrencyUnit.currency()}_android_"
        val authConfig = AuthUIConfig.Builder()
            .setNavText("本机号码登录")
            .setNavColor(palette.color("background"))
            .setNavTextColor(palette.color("text"))
            .setPageBackgroundDrawable(ColorDrawable(palette.color("background")))
            .setNumberColor(palette.color("text"))
            .setSloganTextColor(palette.color("subtitle"))
            .setLogoImgDrawable(ContextCompat.getDrawable(activity, R.drawable.b))
            .setLogBtnBackgroundDrawable(GradientDrawable().apply { setColor(palette.color("button_background")) })
            .setLogBtnTextColor(palette.color("button_text"))
            .setAppPrivacyColor(palette.color("subtitle"), palette.color("link"))
            .setLogBtnText("本机号码一键登录")
            .setSwitchAccHidden(false)
            .setCheckboxHidden(false)
            .setPrivacyState(false)
            .setAppPrivacyOne("用户协议", "${protocolPrefix}user_agreement")
            .setAppPrivacyTwo("隐私政策", "${protocolPrefix}privacy_policy")
            .create()
        helper.setAuthUIConfig(authConfig)

        return try {
            // On timeout the inner block is cancelled, which closes the page, and the null result
            // becomes the timeout error.
            withTimeoutOrNull(pageTimeoutMs.toLong()) {
                suspendCancellableCoroutine { continuation ->
                    val completed = AtomicBoolean(false)
                    helper.setAuthListener(object : TokenResultListener {
                        override fun onTokenSuccess(raw: String) {
                            val ret = runCatching { TokenRet.fromJson(raw) }.getOrNull()
                            // Code 600001 is ignored without setting completed, so a later
                            // callback still decides the result.
                            if (ret?.code == "600001") return
                            if (!continuation.isActive || !completed.compareAndSet(false, true)) return
                            // Success needs code 600000 and a non-blank token; an unparsable
                            // payload or any other code fails.
                            if (ret != null && ret.code == "600000" && !ret.token.isNullOrBlank()) {
                                continuation.resume(JSONObject().put("token", ret.token).put("application_id", "com.example.ad"))
                            } else {
                                continuation.resumeWithException(ApiException(-2, "本机号码认证失败，请使用验证码登录"))
                            }
                        }

                        override fun onTokenFailed(raw: String) {
                            if (continuation.isActive && completed.compareAndSet(false, true)) {
                                continuation.resumeWithException(ApiException(-2, "本机号码登录未完成，可使用验证码登录"))
                            }
                        }
                    })
                    // Cancellation may arrive off the main thread, so closing the page is posted
                    // to the UI thread.
                    continuation.invokeOnCancellation { activity.runOnUiThread { helper.quitLoginPage() } }
                    // Started only after the listener is set, so no callback is missed.
                    helper.getLoginToken(activity, timeoutMs)
                }
            } ?: throw ApiException(-2, "号码认证已超时，请重新尝试或使用验证码登录")
        } finally {
            // Clearing the listener stops late callbacks from this page, and the page is closed on
            // every exit path.
            helper.setAuthListener(null)
            helper.quitLoginPage()
        }
    }

    // 服务器开关和公开配置共同决定是否展示。
    suspend fun isPhoneLoginEnabled(): Boolean {
        // Same gating as a login attempt, but with no secret or timeout checks, and it returns
        // false instead of throwing.
        if (!session.consentMap().keys.any { it.contains("privacy") }) return false
        val config = api.getJsonObject("/app/aliyun-pnvs/config", mapOf("application_id" to "com.example.ad"))
            ?: return false
        return config.optBoolean("verify_enabled", false) &&
            session.consentMap()["privacy_policy"] == config.optString("privacy_consent_key")
    }

    // Parses the palette entry for the given key; the key must be present.
    private fun Map<String, String>.color(key: String): Int = Color.parseColor(getValue(key))

}
