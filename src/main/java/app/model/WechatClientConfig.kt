/*
 * Builds WeChat OAuth settings from JSON. Blank fields are replaced with fixed fallbacks: "mock"
 * mode, "snsapi_userinfo" scope and disabled OAuth.
 */
package app.model

import org.json.JSONObject

data class WechatClientConfig(val oauthMode: String, val oauthScope: String, val oauthEnabled: Boolean) {
    /**
     * This is true for the default config and for any config whose mode was blank when parsed.
     */
    val isMock: Boolean
        get() = oauthMode == "mock"

    companion object {
        val factory = WechatClientConfigFactory()
        val default = WechatClientConfig("mock", "snsapi_userinfo", false)
    }

    class WechatClientConfigFactory {
        fun parse(json: JSONObject?): WechatClientConfig {
            // Without JSON, the shared default instance is returned rather than a new copy.
            if (json == null) {
                return getDefault()
            }
            val fields = JsonFields
            var mode = fields.optStringLoose(json, "oauth_mode") ?: ""
            // A missing or blank mode is forced to "mock", so isMock becomes true. Example:
            // {"oauth_mode":" "} gives mode "mock".
            if (mode.isBlank()) {
                mode = "mock"
            }
            val scope = fields.optStringLoose(json, "oauth_scope") ?: ""
            val finalScope = if (scope.isBlank()) "snsapi_userinfo" else scope
            val enabled = fields.getBoolean(json, "oauth_enabled", false)
            return WechatClientConfig(mode, finalScope, enabled)
        }

        fun getDefault(): WechatClientConfig {
            return WechatClientConfig.default
        }
    }
}
