/*
 * Holds a WeChat binding status parsed from JSON, with a shared empty instance that stands for the
 * unbound state.
 */
package app.model

import org.json.JSONObject

/**
 * 微信绑定状态。
 *
 * @property bound 是否已绑定
 * @property nickname 微信昵称
 * @property avatarUrl 微信头像 URL
 * @property boundAt 绑定时间
 */
data class WechatBinding(
    val bound: Boolean,
    val nickname: String?,
    val avatarUrl: String?,
    val boundAt: String?,
) {
    /**
     * parse takes bound as given and never checks it against the other fields, so a result can
     * carry a nickname or binding time while bound is false.
     */
    companion object {
        /** 默认占位：未绑定。 */
        val empty: WechatBinding = WechatBinding(
            bound = false,
            nickname = null,
            avatarUrl = null,
            boundAt = null,
        )

        /** 解析微信绑定状态 JSON；bound 缺失时按 false 处理。 */
        fun parse(obj: JSONObject?): WechatBinding = WechatBinding(
            bound = JsonFields.getBoolean(obj, "bound", false),
            nickname = JsonFields.optNonBlankString(obj, "nickname"),
            avatarUrl = JsonFields.optNonBlankString(obj, "avatar_url"),
            boundAt = JsonFields.optNonBlankString(obj, "bound_at"),
        )
    }
}
