/*
 * Drives WeChat login and webpage sharing on top of WxSdkWrapper. updateStatus must first receive
 * the current config, because that config decides readiness and triggers SDK registration.
 * startAuth then either posts a mock result at once or sends a real request tagged with a fresh
 * state token, and onAuthResponse posts the reply that matches that token. Observers read results
 * through authState, and reset clears it between attempts.
 */
package app.wechat

import android.content.Intent
import app.model.WechatClientConfig
import app.realtime.AdSession
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import app.config.CurrencyUnit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull

internal class WxAuthFlow(
    private val session: AdSession,
    private val sdk: WxSdkWrapper,
) {
    /**
     * Holds the latest result. StateFlow skips a value equal to the current one, so a second
     * identical Auth is only emitted if reset sets null in between.
     */
    private val mutableAuthState = MutableStateFlow<WxAuthResult?>(null)
    val authState: StateFlow<WxAuthResult?> = mutableAuthState.asStateFlow()

    private var loginStatus: WechatClientConfig = WechatClientConfig.default
    /**
     * State token of the one outstanding real auth request, or null when none is pending. Incoming
     * responses must match it to be accepted.
     */
    private var pendingState: String? = null
    var shareHandler: ((title: String, url: String, description: String, toTimeline: Boolean) -> WxActionResult?)? = null

    fun updateStatus(next: WechatClientConfig) {
        loginStatus = next
        if (!next.isMock && CurrencyUnit.appId.isNotBlank()) {
            sdk.register(CurrencyUnit.appId)
        }
    }

    fun reset() {
        mutableAuthState.value = null
    }

    fun isReady(): Boolean =
        loginStatus.oauthEnabled &&
            (loginStatus.isMock || CurrencyUnit.appId.isNotBlank())

    fun isAuthorized(): Boolean = loginStatus.isMock

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        sdk.handleIntent(intent, handler)
    }

    fun onAuthResponse(resp: BaseResp) {
        if (resp !is SendAuth.Resp) return
        val expected = pendingState ?: return
        if (resp.state != expected) return
        // Clearing the token means any duplicate or late response carrying the same state is
        // ignored.
        pendingState = null
        postResult(WxAuthResult.Auth(resp.errCode, resp.code?.takeIf { it.isNotBlank() }))
    }

    fun startAuth(): WxActionResult {
        if (!isReady()) return WxActionResult.Failure("微信绑定暂不可用，请稍后重试")
        if (loginStatus.isMock) {
            postResult(WxAuthResult.Auth(BaseResp.ErrCode.ERR_OK, getMockDeviceId()))
            return WxActionResult.Success
        }
        if (!sdk.isConfigured()) return WxActionResult.Failure("微信配置未就绪，请稍后重试")
        if (!sdk.isAppInstalled()) return WxActionResult.Failure("未检测到微信，请先安装微信再绑定")
        // A UUID with its dashes removed leaves 32 hex characters, so each request carries a
        // distinct token.
        val state = UUID.randomUUID().toString().replace("-", "")
        pendingState = state
        return if (sdk.sendAuthRequest(loginStatus.oauthScope, state)) {
            WxActionResult.Success
        } else {
            // The request was not sent, so the token is dropped and no later response can match
            // it.
            pendingState = null
            WxActionResult.Failure("微信调起失败，请稍后重试")
        }
    }

    fun shareWebpage(title: String, url: String, description: String, toTimeline: Boolean): WxActionResult {
        val appId = CurrencyUnit.appId
        if (appId.isBlank()) return WxActionResult.Failure("微信分享暂不可用，请使用系统分享或复制链接")
        sdk.register(appId)
        if (!sdk.isAppInstalled()) return WxActionResult.Failure("未检测到微信，请使用系统分享或复制链接")
        // A non-null result from shareHandler replaces the SDK share. A null result falls through
        // to it.
        shareHandler?.invoke(title, url, description, toTimeline)?.let { return it }
        return if (sdk.shareWebpage(title, url, description, toTimeline)) {
            WxActionResult.Success
        } else {
            WxActionResult.Failure("暂时无法打开微信，请使用系统分享或复制链接")
        }
    }

    /** Shares a webpage to a WeChat chat, or to moments. */
    fun share(title: String, url: String, description: String, toMoments: Boolean) = shareWebpage(title, url, description, toMoments)

    fun getMockDeviceId(): String = "mock-device-${session.deviceId}"

    /** The results as they come, for one login screen at a time. */
    val authResults get() = authState.filterNotNull()

    fun setWechatConfig(next: WechatClientConfig) = updateStatus(next)

    /** Mock mode: the login asks for a confirmation instead of opening WeChat. */
    fun isWechatInstalled(): Boolean = isAuthorized()

    fun isPrivacyAccepted(): Boolean = session.consentMap().keys.any { it.contains("privacy") }

    fun getAuthStatus(): WxActionResult = startAuth()

    fun clearPending() = reset()

    fun postResult(result: WxAuthResult) {
        mutableAuthState.value = result
    }
}
