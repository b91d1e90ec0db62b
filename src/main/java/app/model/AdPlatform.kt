/*
 * Maps one ad platform JSON object onto an immutable AdPlatform value through a single factory, so
 * callers build instances from server data rather than setting fields one by one.
 */
package app.model

import org.json.JSONObject

/**
 * 广告平台列表项。
 *
 * @property code 平台代码
 * @property name 平台名称
 * @property extra 平台扩展字段（透传 JSON）
 * @property appId 平台应用 ID
 * @property system 平台系统
 * @property provider SDK 提供方
 */
data class AdPlatform(
    val code: String,
    val name: String,
    val extra: JSONObject?,
    val appId: String,
    val system: String,
    val provider: String,
) {
    /**
     * Every string field passes through orEmpty, so extra is the only field that can end up null,
     * and it is passed on as a JSONObject rather than read into typed fields.
     */
    companion object {
        /** 解析单条广告平台 JSON；缺失的字符串字段取空串。 */
        fun parse(json: JSONObject): AdPlatform = AdPlatform(
            code = JsonFields.optStringLoose(json, "code").orEmpty(),
            name = JsonFields.optStringLoose(json, "name").orEmpty(),
            extra = JsonFields.optJSONObject(json, "extra"),
            appId = JsonFields.optStringLoose(json, "app_id").orEmpty(),
            system = JsonFields.optStringLoose(json, "system").orEmpty(),
            provider = JsonFields.optStringLoose(json, "provider").orEmpty(),
        )
    }
}
