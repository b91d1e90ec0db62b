/*
 * Reads and sets the account's WeChat binding, one AdApi call per method inside ApiCalls.call.
 */
package app.api

import app.model.WechatBindInfo
import app.model.WechatBindResult
import app.net.AdApi
import app.net.ApiCalls
import org.json.JSONObject

/** 微信号绑定相关接口。 */
class WechatBindApi(private val api: AdApi) {

    /**
     * Uses fetch with a safe cast, so a non-object response reaches the parser as null.
     */
    suspend fun getBindStatus(): WechatBindInfo? = ApiCalls.call { WechatBindInfo.PARSER.parse(api.fetch("/app/wechat/bind") as? JSONObject) }

    suspend fun getBindInfo(): WechatBindInfo = ApiCalls.call { WechatBindInfo.PARSER.parse(api.getJson("/app/wechat/bind")) }

    suspend fun bindWechat(code: String): WechatBindResult = ApiCalls.call {
        WechatBindResult.parse(api.putJson("/app/wechat/bind", JSONObject().put("code", code)) as? JSONObject)
    }
}
