/*
 * Holds the result of a WeChat binding request. The binding and switch flag are read from the
 * top-level JSON, while the session is read from a nested object.
 */
package app.model

import org.json.JSONObject

/** 微信绑定结果。 */
data class WechatBindResult(
    val binding: WechatBinding,
    val accountSwitched: Boolean,
    val session: AppSession?,
) {
    companion object {
        fun fromJson(json: JSONObject): WechatBindResult {
            // 只接受 token 与用户 id 都非空的会话
            val session = JsonFields.optJSONObject(json, "session")?.let { AppSession.parse(it) }?.takeIf {
                it.accessToken.isNotBlank() && it.user.id.isNotBlank()
            }
            // WechatBinding.parse receives the same top-level object, not a nested one.
            return WechatBindResult(
                binding = WechatBinding.parse(json),
                accountSwitched = JsonFields.getBoolean(json, "account_switched", false),
                session = session,
            )
        }
    }
}
