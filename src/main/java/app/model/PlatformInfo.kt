/*
 * Holds platform-wide settings and support contacts parsed from JSON, with every field defaulted
 * so a partial or absent payload still yields a usable value.
 */
package app.model

import org.json.JSONObject

data class PlatformInfo(
    val voiceDailyLimit: Int = 3,
    val siteName: String = "",
    val supportWechat: String = "",
    val supportWecomUrl: String = "",
    val supportPhone: String = "",
    val supportWechatQrUrl: String = "",
    val supportQqGroupNumber: String = "",
    val supportQqGroupUrl: String = "",
    val supportContacts: List<SupportContact> = emptyList(),
) {
    /**
     * The limit accepts any JSON number and checks it as a Long, so 5.9 becomes 5 while -1,
     * 4294967296 or the string "5" give 3; trimming turns whitespace-only strings into empty ones.
     */
    companion object {
        /**
         * A shared all-defaults instance with a limit of 3, empty strings and no contacts;
         * fromJson returns this same object for null input.
         */
        val DEFAULT = PlatformInfo()

        // A missing object falls back to DEFAULT; an out-of-range or missing limit falls back to 3.
        fun fromJson(json: JSONObject?) = if (json == null) DEFAULT else PlatformInfo(
            voiceDailyLimit = (json.opt("voice_daily_limit") as? Number)?.toLong()
                ?.takeIf { it in 0..Int.MAX_VALUE }?.toInt() ?: 3,
            supportContacts = JsonFields.optJSONObjectList(json, "support_contacts").map(SupportContact::parse),
            siteName = JsonFields.optStringLoose(json, "site_name").orEmpty().trim(),
            supportWechat = JsonFields.optStringLoose(json, "support_wechat").orEmpty().trim(),
            supportWecomUrl = JsonFields.optStringLoose(json, "support_wecom_url").orEmpty().trim(),
            supportPhone = JsonFields.optStringLoose(json, "support_phone").orEmpty().trim(),
            supportWechatQrUrl = JsonFields.optStringLoose(json, "support_wechat_qr_url").orEmpty().trim(),
            supportQqGroupNumber = JsonFields.optStringLoose(json, "support_qq_group_number").orEmpty().trim(),
            supportQqGroupUrl = JsonFields.optStringLoose(json, "support_qq_group_url").orEmpty().trim()
        )
    }
}
