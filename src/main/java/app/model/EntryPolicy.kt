/*
 * Reads which entry options are enabled: WeChat login, phone login, guest access, and whether a
 * referrer is required.
 */
package app.model

import org.json.JSONObject

data class EntryPolicy(
    val allowWechatLogin: Boolean = false,
    val allowPhoneLogin: Boolean = false,
    val allowGuest: Boolean = false,
    val requireReferrer: Boolean = false
) {
    companion object Parser {
        /**
         * Each flag is read with false as its fallback, which matches the constructor defaults.
         */
        fun parse(json: JSONObject?): EntryPolicy {
            return EntryPolicy(
                allowWechatLogin = JsonFields.getBoolean(json, "allow_wechat_login", false),
                allowPhoneLogin = JsonFields.getBoolean(json, "allow_phone_login", false),
                allowGuest = JsonFields.getBoolean(json, "allow_guest", false),
                requireReferrer = JsonFields.getBoolean(json, "require_referrer", false)
            )
        }
    }
}
