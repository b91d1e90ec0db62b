/*
 * Represents a channel member or downline member parsed from a JSON object whose keys differ from
 * the property names. For example, id comes from "user_id", nickname comes from "user_nickname",
 * and joinedAt comes from "created_at". The three earnings figures are read as longs directly
 * through org.json. Role and user type fall back to "MEMBER" when no string is found.
 */
package app.model

import org.json.JSONObject

/** 渠道或下级成员。 */
data class ChannelMember(
    val id: String,
    val userNo: String,
    val nickname: String,
    val phone: String?,
    val role: String,
    val joinedAt: String?,
    val avatarUrl: String?,
    val today: Long,
    val total: Long,
    val commission: Long,
    val canPromote: Boolean,
    val leaderId: String?,
    val leaderUserId: String?,
    val userType: String,
) {
    val username: String get() = nickname
    // The names the channel page reads.
    val name: String get() = nickname
    val code: String get() = userNo
    val level: String get() = userType
    val ownerId: String? get() = leaderUserId
    val todayEarnings: Long get() = today
    val totalEarnings: Long get() = total
    val contribution: Long get() = commission

    companion object {
        /**
         * JSONObject.optLong returns 0 when a key is missing or its value cannot be converted to a
         * number. This means absent earnings or commission show as zero. Optional text fields such
         * as phone, avatar and the leader ids become null when blank.
         */
        fun fromJson(json: JSONObject): ChannelMember = ChannelMember(
            id = JsonFields.optStringLoose(json, "user_id") ?: "",
            userNo = JsonFields.optStringLoose(json, "user_no") ?: "",
            nickname = JsonFields.optStringLoose(json, "user_nickname") ?: "",
            phone = JsonFields.optNonBlankString(json, "user_phone"),
            role = JsonFields.optStringLoose(json, "role") ?: "MEMBER",
            joinedAt = JsonFields.optNonBlankString(json, "created_at"),
            avatarUrl = JsonFields.optNonBlankString(json, "user_avatar_url"),
            today = json.optLong("today_earned"),
            total = json.optLong("total_earned"),
            commission = json.optLong("commission_amount"),
            canPromote = JsonFields.getBoolean(json, "can_promote", false),
            leaderId = JsonFields.optNonBlankString(json, "leader_id"),
            leaderUserId = JsonFields.optNonBlankString(json, "leader_user_id"),
            userType = JsonFields.optStringLoose(json, "user_type") ?: "MEMBER",
        )
    }
}
