/*
 * Builds an AppUser from a possibly null JSON object, pulling each field through JsonFields
 * helpers with fallbacks. Nested channel_identity and support objects go to their own parsers, and
 * user_type is derived when absent.
 */
package app.model

import org.json.JSONObject

/**
 * 应用用户资料，由 JSON 响应解析。
 */
data class AppUser(
    val id: String,
    val phone: String?,
    val nickname: String,
    val avatarUrl: String?,
    val inviteCode: String?,
    val status: String,
    val isGuest: Boolean,
    val createdAt: String?,
    val userNo: String?,
    val channelIdentity: ChannelIdentity?,
    val support: PlatformInfo,
    val gender: String?,
    val ageStage: String?,
    val userType: String,
) {
    /**
     * Named companion, so the builder is called as AppUser.parse.
     */
    companion object Parser {
        /**
         * is_guest defaults to true, so missing JSON yields a guest. Example: no user_type,
         * is_guest false and channel_identity.role "OWNER" gives "OWNER"; with no role it gives
         * "MEMBER"; with is_guest absent it gives "GUEST".
         */
        fun parse(json: JSONObject?): AppUser = AppUser(
            id = JsonFields.optStringLoose(json, "id") ?: "",
            phone = JsonFields.optNonBlankString(json, "phone"),
            nickname = JsonFields.optNonBlankString(json, "nickname") ?: "游客",
            avatarUrl = JsonFields.optNonBlankString(json, "avatar_url"),
            inviteCode = JsonFields.optNonBlankString(json, "invite_code"),
            status = JsonFields.optStringLoose(json, "status") ?: "",
            isGuest = JsonFields.getBoolean(json, "is_guest", true),
            createdAt = JsonFields.optNonBlankString(json, "created_at"),
            userNo = JsonFields.optNonBlankString(json, "user_no"),
            channelIdentity = ChannelIdentity.parse(JsonFields.optJSONObject(json, "channel_identity")),
            support = PlatformInfo.fromJson(JsonFields.optJSONObject(json, "support")),
            gender = JsonFields.optNonBlankString(json, "gender"),
            ageStage = JsonFields.optNonBlankString(json, "age_stage"),
            // user_type 缺失时：游客为 GUEST，否则取 channel_identity.role，仍缺失则为 MEMBER
            userType = JsonFields.optStringLoose(json, "user_type")
                ?: if (JsonFields.getBoolean(json, "is_guest", true)) "GUEST"
                else (JsonFields.optStringLoose(JsonFields.optJSONObject(json, "channel_identity"), "role") ?: "MEMBER"),
        )
    }
}
