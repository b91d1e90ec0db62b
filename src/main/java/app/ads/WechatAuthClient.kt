/*
 * Calls the server's WeChat endpoints inside call. loginWithWechat reads the shared AdSession
 * token: with no token it logs in with device-collected fields, and with a token it binds the code
 * to the current account. The other two methods read and delete the existing binding.
 */
package app.ads

import app.config.CurrencyUnit
import app.model.WechatBinding
import app.model.WechatBindResult
import app.net.ApiClient
import app.net.ApiCall.call
import app.startup.LoadResult
import app.realtime.AdSession
import app.risk.RiskSignalDetector
import org.json.JSONObject

internal class WechatAuthClient(
    private val api: ApiClient,
    private val session: AdSession,
    private val device: RiskSignalDetector,
) {
    suspend fun loginWithWechat(code: String): LoadResult<WechatBindResult> = call {
        // A null, empty or whitespace-only token, or a guest's, counts as no session, so the login
        // path is taken.
        val hasSession = !session.token.isNullOrBlank() && !session.isGuest
        val body: org.json.JSONObject = if (!hasSession) {
            device.collect(
                JSONObject().put("code", code)
                    .put("platform", "android")
                    .put("channel", CurrencyUnit.channel()),
            )
        } else {
            JSONObject().put("code", code)
        }
        val path = if (!hasSession) "/app/wechat/login" else "/app/wechat/bind"
        WechatBindResult.fromJson(api.postWithBody(path, body) as JSONObject)
    }

    suspend fun bindWechat(): LoadResult<WechatBinding> = call {
        WechatBinding.parse(api.getJsonObject("/app/wechat/bind"))
    }

    suspend fun bindWechatRaw(): LoadResult<WechatBinding> = call {
        WechatBinding.parse(api.delete("/app/wechat/bind") as? JSONObject)
    }

}
